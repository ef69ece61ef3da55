package com.zalnolin.touchpoint.controls.forms;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.form.TPFormDescription;
import com.zalnolin.touchpoint.model.form.TPFormField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the user to sign each signature field of a form, one dialog per field, in the order of
 * form.json. Each signature is saved as "signature-<field name>.png" in the unzipped package, and
 * when the last one is done the listener gets field name -> absolute path of that file.
 * Cancelling a dialog ends the gathering without calling the listener.
 */
public class SignatureEntryViewController {

    /**
     * Receives the gathered signatures.
     */
    public interface OnSignaturesGatheredListener {
        /**
         * @param signatures signature field name -> absolute path of the signature's PNG file
         */
        void onSignaturesGathered(Map<String, String> signatures);
    }

    private final TPMainActivity activity;
    private final List<TPFormField> signatureFields;
    private final String unzippedPath;
    private final OnSignaturesGatheredListener listener;
    private final LinkedHashMap<String, String> signatures = new LinkedHashMap<>();

    public SignatureEntryViewController(TPMainActivity activity, TPFormDescription formDescription,
                                        String unzippedPath, OnSignaturesGatheredListener listener) {
        this.activity = activity;
        this.signatureFields = formDescription.getSignatureFields();
        this.unzippedPath = unzippedPath;
        this.listener = listener;
    }

    /**
     * Starts with the first signature field. May be called from any thread; the dialogs and the
     * listener run on the UI thread.
     */
    public void showDialogGatherSignature() {
        activity.runOnUiThread(() -> {
            signatures.clear();
            showSignatureDialog(0);
        });
    }

    private void showSignatureDialog(int index) {
        if (index >= signatureFields.size()) {
            listener.onSignaturesGathered(signatures);
            return;
        }

        TPFormField field = signatureFields.get(index);

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.signature_entry_view);

        ((TextView) dialog.findViewById(R.id.signature_entry_label)).setText(field.getLabel());

        SignaturePadView pad = new SignaturePadView(activity);
        ((FrameLayout) dialog.findViewById(R.id.signature_entry_pad_container)).addView(pad,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button clearButton = dialog.findViewById(R.id.signature_entry_clear);
        Button cancelButton = dialog.findViewById(R.id.signature_entry_cancel);
        Button doneButton = dialog.findViewById(R.id.signature_entry_done);

        // Done needs a signature.
        doneButton.setEnabled(false);
        pad.setOnChangeListener(() -> doneButton.setEnabled(!pad.isEmpty()));

        clearButton.setOnClickListener(v -> pad.clear());
        cancelButton.setOnClickListener(v -> dialog.cancel());
        doneButton.setOnClickListener(v -> {
            File file = saveSignature(field, pad.createSignatureBitmap());
            if (file != null) {
                signatures.put(field.getName(), file.getAbsolutePath());
                dialog.dismiss();
                showSignatureDialog(index + 1);
            }
        });

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Writes the signature as a PNG into the unzipped package. Null when it cannot be written.
     */
    private File saveSignature(TPFormField field, Bitmap signature) {
        File file = new File(unzippedPath, "signature-" + field.getName().replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            signature.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (Exception e) {
            Log.d(FMSApplication.APP_LOG_TAG, "Signature could not be saved to " + file + ": " + e);
            return null;
        } finally {
            signature.recycle();
        }
    }

    /**
     * The pad the user signs on: black strokes that follow the finger.
     */
    static class SignaturePadView extends View {

        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;
        private Runnable onChangeListener;

        SignaturePadView(Context context) {
            super(context);
            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        }

        void setOnChangeListener(Runnable listener) {
            onChangeListener = listener;
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
            notifyChange();
        }

        /**
         * The strokes on a transparent bitmap of the pad's size.
         */
        Bitmap createSignatureBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                    Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawPath(path, paint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    // A tap alone leaves a dot.
                    path.lineTo(event.getX() + 0.1f, event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            if (empty) {
                empty = false;
                notifyChange();
            }
            invalidate();
            return true;
        }

        private void notifyChange() {
            if (onChangeListener != null) {
                onChangeListener.run();
            }
        }
    }
}
