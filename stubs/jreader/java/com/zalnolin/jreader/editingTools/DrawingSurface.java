/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * the annotation layer of one page. It keeps the drawings made on the page; it draws no PDF content.
 */
package com.zalnolin.jreader.editingTools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes finger drawings while the edit mode is on: with the current tool (pen or highlighter),
 * as a free-hand line ("multiline") or a straight one, in the current colour and size. The
 * drawings and their undo/redo history live in the page's
 * {@link CommandManagersHistory.CommandManager}; points are kept relative to the surface (0..1)
 * so they fit the page at any size. Saving writes them to "page&lt;n&gt;.json" in the
 * annotations folder, from which the page reads them back next time.
 */
public class DrawingSurface extends View {

    public static final int kToolPen = 0;
    public static final int kToolHighlighter = 1;

    /**
     * One drawing: its tool, line kind, colour, size (dp) and points (x, y pairs, 0..1).
     */
    public static class DrawingObject {
        public final int tool;
        public final boolean multiline;
        public final int color;
        public final int size;
        public final List<Float> points = new ArrayList<>();

        public DrawingObject(int tool, boolean multiline, int color, int size) {
            this.tool = tool;
            this.multiline = multiline;
            this.color = color;
            this.size = size;
        }
    }

    private final int page;
    private final CommandManagersHistory.CommandManager history;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int tool = kToolPen;
    private boolean multiline = true;
    private int color = Color.RED;
    private int size = 4;
    private DrawingObject drawing;

    /**
     * The surface of page (0-based). Without a document history it keeps a history of its own.
     */
    public DrawingSurface(Context context, int page) {
        super(context);
        this.page = page;
        CommandManagersHistory.CommandManager manager = CommandManagersHistory.getCommandManager(page);
        history = manager != null ? manager : new CommandManagersHistory.CommandManager();
        if (!history.isLoaded()) {
            history.setSaved(readSavedDrawings());
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Whether the soft keyboard is hidden (the screen measures it from the window's visible frame).
     * This surface takes no typed text, so it changes nothing here.
     */
    public void setKeyboardHidden(boolean keyboardHidden) {
    }

    /**
     * Picks the tool for the next drawings, and whether they are free-hand (multiline) or straight.
     */
    public void setCurrentdrawingObject(int tool, boolean multiline) {
        this.tool = tool;
        this.multiline = multiline;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Line width of the next drawings, in dp (at least 1).
     */
    public void setSize(int size) {
        this.size = Math.max(1, size);
    }

    public boolean hasMoreUndo() {
        return history.hasMoreUndo();
    }

    public boolean hasMoreRedo() {
        return history.hasMoreRedo();
    }

    public void undo() {
        history.undo();
        invalidate();
    }

    public void redo() {
        history.redo();
        invalidate();
    }

    /**
     * Writes every drawing of the page to its annotations file.
     */
    public void saveAnnotationsDrawings() {
        File file = annotationsFile();
        if (file == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray();
            for (DrawingObject object : history.drawings()) {
                JSONObject json = new JSONObject();
                json.put("tool", object.tool);
                json.put("multiline", object.multiline);
                json.put("color", object.color);
                json.put("size", object.size);
                JSONArray points = new JSONArray();
                for (Float point : object.points) {
                    points.put(point.doubleValue());
                }
                json.put("points", points);
                array.put(json);
            }
            JSONObject root = new JSONObject();
            root.put("drawings", array);
            file.getParentFile().mkdirs();
            FMSFile.saveStringToFile(file, root.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<DrawingObject> readSavedDrawings() {
        List<DrawingObject> drawings = new ArrayList<>();
        File file = annotationsFile();
        if (file == null || !file.isFile()) {
            return drawings;
        }
        try {
            JSONArray array = new JSONObject(FMSFile.stringFromFile(file)).getJSONArray("drawings");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                DrawingObject object = new DrawingObject(json.getInt("tool"),
                        json.getBoolean("multiline"), json.getInt("color"), json.getInt("size"));
                JSONArray points = json.getJSONArray("points");
                for (int j = 0; j < points.length(); j++) {
                    object.points.add((float) points.getDouble(j));
                }
                drawings.add(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawings;
    }

    private File annotationsFile() {
        String folder = EditToolBarManager.getInstance(getContext()).getDocumentsFolderPath();
        return folder == null ? null : new File(folder, "page" + page + ".json");
    }

    /**
     * Draws only while the edit mode is on; otherwise the touch goes on to the reader (paging).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!EditToolBarManager.getInstance(getContext()).isEditMode() || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float x = event.getX() / getWidth();
        float y = event.getY() / getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drawing = new DrawingObject(tool, multiline, color, size);
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (drawing != null) {
                    addPoint(x, y);
                    history.add(drawing);
                    drawing = null;
                    EditToolBarManager.getInstance(getContext()).onDrawingChanged();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = null;
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Adds a point to the drawing being made; a straight line keeps only its first point and this one.
     */
    private void addPoint(float x, float y) {
        if (drawing == null) {
            return;
        }
        if (!drawing.multiline && drawing.points.size() > 2) {
            drawing.points.subList(2, drawing.points.size()).clear();
        }
        drawing.points.add(x);
        drawing.points.add(y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawingObject object : history.drawings()) {
            draw(canvas, object);
        }
        if (drawing != null) {
            draw(canvas, drawing);
        }
    }

    private void draw(Canvas canvas, DrawingObject object) {
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(object.color);
        if (object.tool == kToolHighlighter) {
            paint.setAlpha(0x60);
            paint.setStrokeWidth(object.size * density * 3);
        } else {
            paint.setStrokeWidth(object.size * density);
        }
        Path path = new Path();
        for (int i = 0; i + 1 < object.points.size(); i += 2) {
            float x = object.points.get(i) * getWidth();
            float y = object.points.get(i + 1) * getHeight();
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
