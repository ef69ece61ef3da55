package com.zalnolin.touchpoint.controls;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.TPKnowledgeUICategoryFragment;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.TPKnowledgeUIButtonStyle;

import java.util.ArrayList;

/**
 * Lists a category's visible index nodes, one styled button per row.
 */
public class TPKnowledgeUICategoryAdapter extends BaseAdapter implements ListAdapter
{
	private final TPKnowledgeUICategoryFragment fragment;
	private final TPMainActivity activity;
	private final TPIndexNode[] indexNodes;
	private final LayoutInflater layoutInflater;
	
	public TPKnowledgeUICategoryAdapter(TPKnowledgeUICategoryFragment fragment, TPCategory category)
	{
		this.fragment = fragment;
		
		activity = (TPMainActivity)fragment.requireActivity();
		
		ArrayList<TPIndexNode> visibleIndexNodes = new ArrayList<>();
		
		for (TPIndexNode indexNode : category.items())
		{
			if (indexNode.isVisible())
			{
				visibleIndexNodes.add(indexNode);
			}
		}
		
		// Visibility is checked only here, so later changes need a new adapter. Positions passed
		// to categoryItemClicked index this filtered array, not category.items().
		indexNodes = visibleIndexNodes.toArray(new TPIndexNode[0]);
		
		layoutInflater = LayoutInflater.from(activity);
	}
	
	@Override
	public int getCount()
	{
		return indexNodes.length;
	}

	@Override
	public Object getItem(int i)
	{
		// There are no item objects or stable ids. Callers must work from the position.
		return null;
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout layoutRow;
		
		// Only a LinearLayout can be reused as a row; any other view is replaced by a fresh
		// inflate.
		if (convertView instanceof LinearLayout)
		{
			layoutRow = (LinearLayout)convertView;
		}
		else
		{
			layoutRow = (LinearLayout)layoutInflater.inflate(R.layout.ppd_home_row, parent, false);
		}
		
		TPIndexNode item = indexNodes[position];
		
		// Find some views
		FMSButton button = layoutRow.findViewById(R.id.ppd_home_row_button);
		
		button.setText(item.title());
		
		// Set the style
		TPKnowledgeUIButtonStyle buttonStyle = item.getButtonStyle();
		GradientDrawable buttonBackground = new GradientDrawable();
		
		buttonBackground.setShape(GradientDrawable.RECTANGLE);
		buttonBackground.setColor(buttonStyle.getBackgroundColor());
		buttonBackground.setCornerRadius(buttonStyle.getRadius());
		buttonBackground.setStroke(buttonStyle.getBorderWidth(), buttonStyle.getBorderColor());
		
		button.setBackgroundDrawable(buttonBackground);
		button.setTextColor(buttonStyle.getLabelColor());
		button.setTextSize(buttonStyle.getLabelFontSize());
		// This runs after the color and size calls, so any text color or size in the weight style
		// wins over them.
		button.setTextAppearance(fragment.getContext(), buttonStyle.getLabelFontWeight());
		
		TPAsset thumbnail = item.thumbnail();
		
		// A recycled row drops the icon of the item it showed; its tag names the thumbnail it shows
		// now, which a download that finishes later checks.
		button.setCompoundDrawables(null, null, null, null);
		button.setTag(thumbnail);
		if (thumbnail != null)
		{
			setButtonAsset(thumbnail, button);
		}
		
		button.setOnClickListener(view -> fragment.categoryItemClicked(position));
		
		// Only the first row gets a 10dp top margin, converted to pixels for the screen density;
		// other rows, recycled first rows too, get none.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
		params.topMargin = position == 0 ? FMSDevice.dpToPx(activity, 10) : 0;
		button.setLayoutParams(params);
		
		return layoutRow;
	}
	
	private void setButtonAsset(TPAsset asset, FMSButton button)
	{
		if (TPAsset.isDownloaded(asset))
		{
			Drawable drawable = Drawable.createFromPath(asset.localURL().getPath());
			
			if (drawable != null)
			{
				// setCompoundDrawables draws nothing without bounds, so the icon is fixed at
				// 100x100 pixels.
				drawable.setBounds(0, 0, 100, 100);
			}
			
			// A null drawable from an unreadable file clears the left icon.
			button.setCompoundDrawables(drawable, null, null, null);
		}
		else
		{
			// Download first, then set the icon once it is available, if the row still shows it. A
			// failed download (its callback runs too) is not started again.
			asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> {
				if (button.getTag() == asset && TPAsset.isDownloaded(asset))
					setButtonAsset(asset, button);
			}, null);
		}
	}
}
