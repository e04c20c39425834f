/*
 * Base for tools that track the timeline's frames and their selection: each bind method swaps in
 * the shared list and listens to it, forwarding every change to one of four abstract hooks. Call
 * each bind once per list, since every call adds a further listener.
 */
package com.lb.ltdrawer.toolbox;

import com.lb.beans.ObservableArrayList;
import com.lb.image.MutableFrame;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;

/** The base of the toolbox tools: each follows the timeline's frames and their selection. */
public abstract class ToolController {

    /**
     * Empty placeholder lists until the bind methods replace them.
     */
    protected ObservableArrayList<MutableFrame> selection = new ObservableArrayList<>();
    protected ObservableArrayList<MutableFrame> frames = new ObservableArrayList<>();
    protected BooleanProperty visibleProperty = new SimpleBooleanProperty(false);

    public BooleanProperty visibleProperty() {
        return visibleProperty;
    }

    public void bindSelection(ObservableArrayList<MutableFrame> selection) {
        this.selection = selection;
        // Frames already in the list are not handed to onAddSelectedFrames; only later changes
        // reach the tool.
        follow(selection, this::onAddSelectedFrames, this::onRemoveSelectedFrames);
    }

    public void bindFrames(ObservableArrayList<MutableFrame> frames) {
        this.frames = frames;
        follow(frames, this::onAddFrames, this::onRemoveFrames);
    }

    /** Hands each change's removed frames, then its added frames, on to the tool. */
    private static void follow(ObservableArrayList<MutableFrame> list, Consumer<List<? extends MutableFrame>> onAdd, Consumer<List<? extends MutableFrame>> onRemove) {
        list.addListener((ListChangeListener.Change<? extends MutableFrame> c) -> {
            // One Change can hold several sub-changes, and next() must move to each before it is
            // read; a replace, for example, reports its removed and added frames together, and the
            // removed ones go out first.
            while(c.next()) {
                if(c.wasRemoved())
                    onRemove.accept(c.getRemoved());
                if(c.wasAdded())
                    onAdd.accept(c.getAddedSubList());
            }
        });
    }

    protected abstract void onAddSelectedFrames(List<? extends MutableFrame> added);

    protected abstract void onRemoveSelectedFrames(List<? extends MutableFrame> removed);

    protected abstract void onAddFrames(List<? extends MutableFrame> added);

    protected abstract void onRemoveFrames(List<? extends MutableFrame> removed);
}
