/*
 * Lets the user adjust brightness and contrast on selected frames by attaching a linear rescale
 * mutation to each frame. All selected frames share the single `activeMutation` instance, whose
 * two properties are bound two-way to the sliders, so one slider move re-renders every selected
 * frame. Frames that leave the selection get a detached snapshot of those values, or no mutation
 * at all when the values are neutral. When the selected frames hold differing values, the
 * controller shows a label and waits; the first slider move then overwrites them all with the
 * shared mutation.
 */
package com.lb.ltdrawer.toolbox;

import com.lb.image.MutableFrame;
import com.lb.image.MutableFrame.Mutation;

import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

public class AdjustColorController extends ToolController {

    
    /**
     * Offset 0 and scale 1 make the rescale an identity, so a mutation with these values leaves
     * images unchanged.
     */
    private static final float DEFAULT_BRIGHTNESS = 0;
    private static final float DEFAULT_CONTRAST = 1;
    
    private static class ColorMutation implements MutableFrame.Mutation {
        
        private ArrayList<InvalidationListener> listeners;
        
        FloatProperty brightness, contrast;
        
        ColorMutation(float brightness, float contrast) {
            this.brightness = new SimpleFloatProperty(brightness);
            this.contrast = new SimpleFloatProperty(contrast);
            listeners = new ArrayList<>();
        }
        
        /**
         * Only the no-argument constructor wires property changes to listeners, so a copy made
         * here notifies no one if its values later change.
         */
        ColorMutation(ColorMutation cm) {
            this(cm.brightness.get(), cm.contrast.get());
        }
        
        ColorMutation() {
            this(AdjustColorController.DEFAULT_BRIGHTNESS, AdjustColorController.DEFAULT_CONTRAST);
            brightness.addListener((observable, oldValue, newValue) -> { 
                listeners.forEach(l -> l.invalidated(this));
            });
            contrast.addListener((observable, oldValue, newValue) -> { 
                listeners.forEach(l -> l.invalidated(this));
            });
        }
        
        boolean isDefault() {
            return brightness.get() == AdjustColorController.DEFAULT_BRIGHTNESS && contrast.get() == AdjustColorController.DEFAULT_CONTRAST;
        }
        
        void setDefault() {
            brightness.setValue(AdjustColorController.DEFAULT_BRIGHTNESS);
            contrast.setValue(AdjustColorController.DEFAULT_CONTRAST);
        }
        
        void copyFrom(ColorMutation cm) {
            brightness.setValue(cm.brightness.getValue());
            contrast.setValue(cm.contrast.getValue());
        }
        
        /**
         * Exact float comparison; values read from slider positions must match exactly to count as
         * one shared setting.
         */
        boolean isEquivalentTo(ColorMutation cm) {
            return brightness.get() == cm.brightness.get() && contrast.get() == cm.contrast.get();
        }
        
        /**
         * Returns the first color mutation in the frame's list, or null when the frame has none.
         */
        static ColorMutation searchFrame(MutableFrame f) {
            for (Mutation m : f.mutationsProperty()) {
                if(m instanceof ColorMutation)
                    return (ColorMutation)m;
            }
            return null;
        }

        @Override
        public BufferedImage apply(BufferedImage src) {
            System.out.println("Brightness: "+brightness.get()+" Offset: "+contrast.get());
            // Contrast is the scale factor and brightness the offset per color component, with
            // results clamped to the component range. For example, a component of 100 with
            // contrast 1.2 and brightness 10 becomes 130.
            RescaleOp op = new RescaleOp(contrast.get(), brightness.get(),null);
            BufferedImage dest = op.createCompatibleDestImage(src, src.getColorModel());
            op.filter(src, dest);
            return dest;
        }

        @Override
        public void addListener(InvalidationListener listener) {
            listeners.add(listener);            
        }

        @Override
        public void removeListener(InvalidationListener listener) {
            listeners.remove(listener);            
        }
    }

    @FXML private Node rootNode;
    @FXML private Slider brightnessSlider;
    @FXML private Slider contrastSlider;
    @FXML private Label multiSelectionLabel;

    private ColorMutation activeMutation;
    private BooleanProperty multiValueSelection;

    public AdjustColorController() {
        activeMutation = new ColorMutation();
        multiValueSelection = new SimpleBooleanProperty(false);
    }
    
    @FXML
    public void initialize() {
        rootNode.visibleProperty().bindBidirectional(visibleProperty);
        rootNode.mouseTransparentProperty().bind(visibleProperty.not());
        multiSelectionLabel.visibleProperty().bind(multiValueSelection);
        // Binding two-way copies the slider's value into the mutation, so the sliders are first
        // set to the mutation's defaults to keep those values from being replaced by whatever the
        // sliders started with.
        brightnessSlider.valueProperty().setValue(activeMutation.brightness.getValue());
        contrastSlider.valueProperty().setValue(activeMutation.contrast.getValue());
        activeMutation.brightness.bindBidirectional(brightnessSlider.valueProperty());
        activeMutation.contrast.bindBidirectional(contrastSlider.valueProperty());
        // Runs on any slider change. While the selection is mixed, it replaces each selected
        // frame's own color mutation with the shared one, so the first edit unifies the whole
        // selection.
        Consumer<Void> overwriteMultiSelection = (v) -> {
            if(multiValueSelection.get()) {
                selection.forEach(f -> f.mutationsProperty().removeIf(m -> m instanceof ColorMutation));
                selection.forEach(f -> f.mutationsProperty().add(activeMutation));
                multiValueSelection.setValue(false);
            }
        };
        activeMutation.brightness.addListener((observable, oldValue, newValue) -> overwriteMultiSelection.accept(null));
        activeMutation.contrast.addListener((observable, oldValue, newValue) -> overwriteMultiSelection.accept(null));
    }
    
    /**
     * Frames without a color mutation count as having the defaults. For example, a frame with no
     * mutation and a frame holding brightness 0, contrast 1 are treated as equal.
     */
    private boolean isMultiValueSelection() {
        if(selection.isEmpty())
            return false;
        ColorMutation defaultMutation = new ColorMutation();
        ColorMutation cm = ColorMutation.searchFrame(selection.get(0));
        if(cm == null)
            cm = defaultMutation;
        for(MutableFrame f : selection) {
            ColorMutation m = ColorMutation.searchFrame(f);
            if(m == null)
                m = defaultMutation;
            if(!cm.isEquivalentTo(m))
                return true;
        }
        return false;
    }
    
    @Override
    protected void onAddSelectedFrames(List<? extends MutableFrame> added) {
        if(multiValueSelection.get())
            return;
        if(isMultiValueSelection()) {
            multiValueSelection.setValue(true);
            return;
        }
        // Assumes at least one added frame. The first frame's stored values become the shared
        // values, and the per-frame copies are dropped so each frame holds only the shared
        // instance.
        ColorMutation cm = ColorMutation.searchFrame(added.get(0));
        if(cm != null) {
            added.forEach(f -> f.mutationsProperty().removeIf(m -> m instanceof ColorMutation));
            activeMutation.copyFrom(cm);
        } else  {
            activeMutation.setDefault();
        }
        added.forEach(f -> f.mutationsProperty().add(activeMutation));
    }

    @Override
    protected void onRemoveSelectedFrames(List<? extends MutableFrame> removed) {
        removed.forEach(f -> {
            ColorMutation cm = ColorMutation.searchFrame(f);
            // Only frames holding the shared instance are touched. Each gets a frozen copy so
            // later slider moves no longer affect it, and neutral values leave the frame with no
            // color mutation.
            if(cm == activeMutation) {
                f.mutationsProperty().remove(cm);
                if(!activeMutation.isDefault())
                    f.mutationsProperty().add(new ColorMutation(activeMutation));
            }
        });
        // Once the remaining selection is empty or uniform, the mixed state ends, and the rest of
        // the selection is re-adopted as if newly added.
        if(multiValueSelection.get() && (selection.isEmpty() || !isMultiValueSelection())) {
            multiValueSelection.setValue(false);
            if(!selection.isEmpty())
                onAddSelectedFrames(selection);
        }
    }


    @Override
    protected void onAddFrames(List<? extends MutableFrame> added) {
        //not used
    }

    @Override
    protected void onRemoveFrames(List<? extends MutableFrame> removed) {
        //not used
    }


}
