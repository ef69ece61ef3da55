/*
 * Feeds a list with one styled button per visible root category of a library, preceded by a text
 * row when the library has a non-empty preamble. The constructor filters the categories once, so
 * later visibility changes do not show. getCount and getView both read the preamble on every call,
 * which keeps the row offset the same in both. Clicks report the chosen category back to the
 * fragment, and a thumbnail that is not yet on the device is downloaded and then attached to its
 * button.
 */
package com.zalnolin.touchpoint.controls;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.ui.FMSButton;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.fragments.TPKnowledgeUILibraryFragment;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.TPKnowledgeUIButtonStyle;
import com.zalnolin.touchpoint.model.TPLibrary;

import java.util.ArrayList;

public class TPKnowledgeUILibraryAdapter extends BaseAdapter implements ListAdapter
{
	private final TPKnowledgeUILibraryFragment fragment;
	private final TPMainActivity activity;
	private final TPLibrary library;
	/**
	 * Visible root categories in library order, fixed at construction; once the preamble offset is
	 * removed, a row index points into this array.
	 */
	private final TPCategory[] categories;
	private final LayoutInflater layoutInflater;
	
	public TPKnowledgeUILibraryAdapter(TPKnowledgeUILibraryFragment fragment, TPLibrary library)
	{
		this.library = library;
		this.fragment = fragment;
		
		activity = (TPMainActivity)fragment.requireActivity();
		
		ArrayList<TPCategory> visibleCategories = new ArrayList<>();
		
		for (TPCategory category : library.rootCategories())
		{
			if (category.isVisible())
			{
				visibleCategories.add(category);
			}
		}
		
		categories = visibleCategories.toArray(new TPCategory[0]);
		
		layoutInflater = LayoutInflater.from(activity);
	}
	
	@Override
	public int getCount()
	{
		// One row per visible category plus one for the preamble, e.g. a preamble and three
		// categories give 4 rows.
		int count = categories.length;
		
		if (!TextUtils.isEmpty(library.getPreamble()))
		{
			count += 1;
		}
		
		return count;
	}

	@Override
	public Object getItem(int i)
	{
		// Rows carry no item objects or ids; each click is wired directly in getView.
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
		
		// Check if we need to display the preamble
		String preamble = library.getPreamble();
		
		if (position == 0 && !TextUtils.isEmpty(preamble))
		{
			// Each call inflates a fresh row and ignores convertView, so no icon, margin or
			// listener from an earlier position carries over.
			layoutRow = (LinearLayout)layoutInflater.inflate(R.layout.ppd_home_description_row, parent, false);
			
			FMSTextView rowDescription = layoutRow.findViewById(R.id.ppd_home_row_description);
			
			rowDescription.setText(preamble);
		}
		else
		{
			if (!TextUtils.isEmpty(preamble))
			{
				// Skip past the preamble row: with a preamble, list position 1 maps to
				// categories[0].
				position -= 1;
			}
			
			TPCategory category = categories[position];
			
			layoutRow = (LinearLayout)layoutInflater.inflate(R.layout.ppd_home_row, parent, false);
			
			// Find some views
			FMSButton button = (FMSButton)layoutRow.findViewById(R.id.ppd_home_row_button);
			
			button.setText(category.title());
			
			// Set the style
			TPKnowledgeUIButtonStyle topLevelStyle = category.getButtonStyle();
			GradientDrawable buttonBackground = new GradientDrawable();
			
			buttonBackground.setShape(GradientDrawable.RECTANGLE);
			buttonBackground.setColor(topLevelStyle.getBackgroundColor());
			buttonBackground.setCornerRadius(topLevelStyle.getRadius());
			buttonBackground.setStroke(topLevelStyle.getBorderWidth(), topLevelStyle.getBorderColor());
			
			button.setBackgroundDrawable(buttonBackground);
			button.setTextColor(topLevelStyle.getLabelColor());
			button.setTextSize(topLevelStyle.getLabelFontSize());
			button.setTextAppearance(fragment.getContext(), topLevelStyle.getLabelFontWeight());
			
			TPAsset thumbnail = category.thumbnail();
			
			if (thumbnail != null)
			{
				setButtonAsset(thumbnail, button);
			}
			
			// The lambda captures this row's category, so the click reports the category itself
			// rather than a position.
			button.setOnClickListener(view -> fragment.topLevelCategoryClicked(category));
			
			// position is already shifted here, so the first category gets the 10dp top margin
			// whether or not a preamble row sits above it.
			if (position == 0)
			{
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
				params.topMargin = FMSDevice.dpToPx(activity, 10);
				button.setLayoutParams(params);
			}
		}
		
		return layoutRow;
	}
	
	private void setButtonAsset(TPAsset asset, FMSButton button)
	{
		if (TPAsset.isDownloaded(asset))
		{
			// Bounds are 100 by 100 pixels; a file that fails to decode gives null, which leaves
			// the button with no left icon.
			Drawable drawable = Drawable.createFromPath(asset.localURL().getPath());
			
			if (drawable != null)
			{
				drawable.setBounds(0, 0, 100, 100);
			}
			
			button.setCompoundDrawables(drawable, null, null, null);
		}
		else
		{
			// Download first, then set the icon on the UI thread once it is available. A failed
			// download (its callback runs too) is not started again.
			asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> {
				if (TPAsset.isDownloaded(asset))
					activity.runOnUiThread(() -> setButtonAsset(asset, button));
			}, null);
		}
	}
}
