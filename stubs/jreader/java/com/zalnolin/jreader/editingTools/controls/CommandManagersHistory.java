/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * the undo/redo history of the annotation drawings, one per page.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;

import com.zalnolin.jreader.editingTools.DrawingSurface;

import java.util.ArrayList;
import java.util.List;

/**
 * One {@link CommandManager} per page of the open document. It outlives the page views, so a page
 * keeps its drawings and its undo/redo history when the reader moves away and back.
 */
public class CommandManagersHistory {

    private static CommandManagersHistory instance;

    private final CommandManager[] managers;

    private CommandManagersHistory(int pageCount) {
        managers = new CommandManager[pageCount];
        for (int i = 0; i < pageCount; i++) {
            managers[i] = new CommandManager();
        }
    }

    /**
     * Starts an empty history for a document of pageCount pages, replacing any earlier one.
     */
    public static synchronized void createInstance(Context context, int pageCount) {
        instance = new CommandManagersHistory(pageCount);
    }

    /**
     * Drops the history of the document.
     */
    public static synchronized void destroy() {
        instance = null;
    }

    /**
     * The history of a page, or null when no document history exists or the page is outside it.
     */
    public static synchronized CommandManager getCommandManager(int page) {
        if (instance == null || page < 0 || page >= instance.managers.length) {
            return null;
        }
        return instance.managers[page];
    }

    /**
     * The drawings of one page: those loaded from its saved annotations (not undoable), those
     * drawn since (undoable, in order) and those undone (redoable, last undone last).
     */
    public static class CommandManager {
        private final List<DrawingSurface.DrawingObject> saved = new ArrayList<>();
        private final List<DrawingSurface.DrawingObject> done = new ArrayList<>();
        private final List<DrawingSurface.DrawingObject> undone = new ArrayList<>();
        private boolean loaded;

        /**
         * True once the page's saved annotations were read into this history.
         */
        public boolean isLoaded() {
            return loaded;
        }

        public void setSaved(List<DrawingSurface.DrawingObject> drawings) {
            saved.clear();
            saved.addAll(drawings);
            loaded = true;
        }

        /**
         * Adds a new drawing; it clears what could be redone.
         */
        public void add(DrawingSurface.DrawingObject drawing) {
            done.add(drawing);
            undone.clear();
        }

        public void undo() {
            if (!done.isEmpty()) {
                undone.add(done.remove(done.size() - 1));
            }
        }

        public void redo() {
            if (!undone.isEmpty()) {
                done.add(undone.remove(undone.size() - 1));
            }
        }

        public boolean hasMoreUndo() {
            return !done.isEmpty();
        }

        public boolean hasMoreRedo() {
            return !undone.isEmpty();
        }

        /**
         * Every drawing shown on the page, oldest first.
         */
        public List<DrawingSurface.DrawingObject> drawings() {
            List<DrawingSurface.DrawingObject> all = new ArrayList<>(saved);
            all.addAll(done);
            return all;
        }
    }
}
