/*
 * Lets the user build named color maps that replace exact 24-bit RGB values in frames while
 * keeping each pixel's alpha. The maps live in `mutations`, with the map named "Default" first;
 * that map is never attached to a frame and its rows are not editable. `activeMutation` is the one
 * map shown and edited. Changing it swaps that map into the selected frames and rebuilds the list
 * of color rows, which comes from the colors present in all frames and the keys of the active map.
 * The combo box selects a map by name, and typing a new name copies the active map under that
 * name. Maps are saved to and loaded from properties files whose keys and values are hex colors.
 */
package com.lb.ltdrawer.toolbox;

import com.lb.beans.ObservableArrayList;
import com.lb.image.Frame;
import com.lb.image.MutableFrame;
import com.lb.image.MutableFrame.Mutation;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class MapColorController extends ToolController {
    
    private static class ColorMapMutation implements MutableFrame.Mutation {
        
        private ArrayList<InvalidationListener> listeners;
        /**
         * Holds only colors that are actually changed; an entry mapping a color to itself is
         * removed by `setMapping`.
         */
        private Map<Integer, Integer> colorMap;
        private String name;
        
        ColorMapMutation(String name) {
            this.name = name;
            colorMap = new HashMap<>();
            listeners = new ArrayList<>();
        }
        
        ColorMapMutation() {
            this("Default");
        }
        
        ColorMapMutation(ColorMapMutation cmm) {
            this(cmm.name);
            colorMap.putAll(cmm.colorMap);
        }
        
        String getName() {
            return name;
        }
        
        void setName(String name) {
            this.name = name;
        }
        
        boolean isDefault() {
            // Default status depends only on the name, not on the map's contents.
            return name.equals("Default");
        }
        
        Set<Integer> getColors() {
            return new HashSet<>(colorMap.keySet());
        }
        
        int getMapped(int rgb) {
            Integer mapped = colorMap.get(rgb);
            return ((mapped == null)? rgb : mapped.intValue());
        }
        
        /**
         * Mapping a color to itself deletes its entry, so `getColors` lists only changed colors.
         * Every call notifies listeners, so frames using this map re-render.
         */
        void setMapping(int rgb_orig, int rgb_mapped) {
            if(rgb_mapped == rgb_orig)
                colorMap.remove(rgb_orig);
            else
                colorMap.put(rgb_orig, rgb_mapped);
            listeners.forEach(l -> l.invalidated(this));
            
        }
        
        /**
         * Takes the other map object itself instead of copying entries, then notifies listeners so
         * frames using this mutation update.
         */
        void copyFrom(ColorMapMutation cmm) {
            colorMap = cmm.colorMap;
            listeners.forEach(l -> l.invalidated(this));
        }
        
        
        static ColorMapMutation searchFrame(MutableFrame f) {
            for (Mutation m : f.mutationsProperty()) {
                if(m instanceof ColorMapMutation)
                    return (ColorMapMutation)m;
            }
            return null;
        }

        @Override
        public BufferedImage apply(BufferedImage src) {
            BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), src.getType());
            for(int x = 0; x < src.getWidth(); ++x) {
                for(int y = 0; y < src.getHeight(); ++y) {
                    // Alpha is masked off for the lookup and put back unchanged. For example,
                    // pixel 0x80FF0000 with the mapping 0xFF0000→0x00FF00 becomes 0x8000FF00.
                    int orig = src.getRGB(x, y) & 0x00FFFFFF;
                    dest.setRGB(x, y, (src.getRGB(x, y) & 0xFF000000) | getMapped(orig));
                }
            }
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
    @FXML private ComboBox<String> namesComboBox;
    @FXML private VBox colorMapList;
    @FXML private CheckBox hideUnusedCheckBox;
    @FXML private CheckBox hideUnmappedCheckBox;

    private Properties appProperties;
    private ObservableArrayList<ColorMapMutation> mutations;
    private ObjectProperty<ColorMapMutation> activeMutation;
    /**
     * Union of every frame's colors; a TreeSet keeps the rows sorted by RGB value.
     */
    private Set<Integer> frameColors;//ignore alpha, 0x00FFFFFF
    private BooleanProperty multiValueSelection;
    
    public MapColorController() {
        appProperties = new Properties();
        mutations = new ObservableArrayList<>();
        activeMutation = new SimpleObjectProperty<>();
        frameColors = new TreeSet<>();
        multiValueSelection = new SimpleBooleanProperty();
    }
    
    public void setAppProperties(Properties properties) {
        appProperties = properties;
    }
    
    @FXML
    public void initialize() {
        rootNode.visibleProperty().bindBidirectional(visibleProperty);
        rootNode.mouseTransparentProperty().bind(visibleProperty.not());
        activeMutation.set(new ColorMapMutation());
        mutations.add(activeMutation.get());
        // Mirrors the list of map names into the combo box items. Permutations and in-place
        // updates are ignored, since they add or remove no names.
        mutations.addListener((ListChangeListener.Change<? extends ColorMapMutation> c) -> {
            while(c.next()) {
                if(!c.wasPermutated() && !c.wasUpdated()) {
                    c.getRemoved().forEach(cmm -> namesComboBox.getItems().remove(cmm.getName()));
                    c.getAddedSubList().forEach(cmm -> namesComboBox.getItems().add(cmm.getName()));
                }
            }
        });
        namesComboBox.getItems().add(activeMutation.get().getName());
        namesComboBox.getSelectionModel().selectFirst();
        // Losing editor focus commits the typed text as the value, which fires the action handler
        // below.
        namesComboBox.getEditor().focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
            if (!isNowFocused) {
                namesComboBox.setValue(namesComboBox.getEditor().getText());
            }
        });
        // An existing name activates that map. An unknown name creates a copy of the active map's
        // mappings under the new name, adds it to the list and activates it.
        namesComboBox.setOnAction((e) -> {
            if(namesComboBox.getItems().contains(namesComboBox.getValue())) {
                for(ColorMapMutation cmm : mutations) {
                    if(cmm.getName().equals(namesComboBox.getValue())) {
                        activeMutation.set(cmm);
                        break;
                    }
                }
            } else {
                ColorMapMutation cmm = new ColorMapMutation(activeMutation.get());
                cmm.setName(namesComboBox.getValue());
                mutations.add(cmm);
                activeMutation.set(cmm);
            }
        });
        // When the selection is mixed, each selected frame loses every color map. Otherwise only
        // the previous active map is removed. The new map is then added unless it is the default,
        // so the default map never sits on a frame.
        activeMutation.addListener((observable, oldVal, newVal) -> {
            selection.forEach(f -> {
                if(multiValueSelection.get())
                    f.mutationsProperty().removeIf(m -> m instanceof ColorMapMutation);
                else
                    f.mutationsProperty().remove(oldVal);
                if(!newVal.isDefault() && !f.mutationsProperty().contains(newVal))
                    f.mutationsProperty().add(newVal);
            }); 
            namesComboBox.setValue(newVal.getName());
            multiValueSelection.set(false);
            rebuildMappingList();
        });
        // While the selection is mixed, renaming and row editing stay disabled until the selection
        // becomes uniform or a map is picked.
        namesComboBox.getEditor().disableProperty().bind(multiValueSelection);
        colorMapList.disableProperty().bind(multiValueSelection);
        hideUnusedCheckBox.selectedProperty().addListener((observable, oldVal, newVal) -> rebuildMappingList());
        hideUnmappedCheckBox.selectedProperty().addListener((observable, oldVal, newVal) -> rebuildMappingList());
    }
    
    private void rebuildMappingList() {
        colorMapList.getChildren().clear();
        Set<Integer> colors = new TreeSet<>();
        // For example, with frame colors {A,B} and map keys {B,C}, both boxes checked show {B},
        // only hide-unused shows {A,B}, only hide-unmapped shows {B,C}, and neither shows {A,B,C}.
        if(hideUnusedCheckBox.selectedProperty().get() && hideUnmappedCheckBox.selectedProperty().get()) {
            colors.addAll(frameColors);
            colors.retainAll(activeMutation.get().getColors());
        } else if(hideUnusedCheckBox.selectedProperty().get()) {
            colors.addAll(frameColors);
        } else if(hideUnmappedCheckBox.selectedProperty().get()) {
            colors.addAll(activeMutation.get().getColors());
        } else {
            colors.addAll(frameColors);
            colors.addAll(activeMutation.get().getColors());
        }
        for(int rgb : colors) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("map_color_item.fxml"));
                Node view = loader.load();
                MapColorItemController ctrl = loader.getController();
                ctrl.originalColorProperty().set(rgb);
                ctrl.mappedColorProperty().set(activeMutation.get().getMapped(rgb));
                colorMapList.getChildren().add(view);
                // Reads `activeMutation` when the edit happens, so a row's edit goes to whatever
                // map is active at that moment.
                ctrl.mappedColorProperty().addListener((observable, oldVal, newVal) -> {
                        activeMutation.get().setMapping(ctrl.originalColorProperty().get(), newVal.intValue());
                });
                ctrl.editableProperty().set(!activeMutation.get().isDefault());
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // A row view that fails to load ends the whole process.
                System.exit(1);
            }
        }
    }
    
    /**
     * Collects the frame's distinct RGB values with alpha stripped, so colors that differ only in
     * transparency count once.
     */
    private Set<Integer> getFrameColors(Frame f) {
        BufferedImage img = f.getImage();
        Set<Integer> colors = new TreeSet<>();
        for(int x = 0; x < img.getWidth(); ++x) {
            for(int y = 0; y < img.getHeight(); ++y)
                colors.add(img.getRGB(x, y) & 0x00FFFFFF);
        }
        return colors;
    }
    
    @Override
    protected void onAddFrames(List<? extends MutableFrame> added) {
        added.forEach(f -> frameColors.addAll(getFrameColors(f)));
        rebuildMappingList();
    }

    @Override
    protected void onRemoveFrames(List<? extends MutableFrame> removed) {
        // The set is rebuilt from the remaining frames instead of subtracting the removed ones,
        // because a color can occur in several frames.
        frameColors.clear();
        frames.forEach(f -> frameColors.addAll(getFrameColors(f)));
        rebuildMappingList();
    }

    /**
     * Compares map instances by identity, and a frame without a map yields null. For example, one
     * frame holding a map and one holding none count as mixed.
     */
    private boolean isMultiValueSelection() {
        if(selection.isEmpty())
            return false;
        ColorMapMutation cmm = ColorMapMutation.searchFrame(selection.get(0));
        for(MutableFrame f : selection) {
            if(cmm != ColorMapMutation.searchFrame(f))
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
        // Assumes at least one added frame. The first frame's map becomes active, and with no map
        // the default at index 0 is used; setting `activeMutation` also runs its listener, which
        // swaps the map into the selected frames.
        ColorMapMutation cmm = ColorMapMutation.searchFrame(added.get(0));
        if(cmm != null) {
            if(cmm != activeMutation.get()) {
                activeMutation.set(cmm);
                rebuildMappingList();
            }
        } else if(activeMutation.get() != mutations.get(0)) {
            activeMutation.set(mutations.get(0));
            rebuildMappingList();
        }
    }

    @Override
    protected void onRemoveSelectedFrames(List<? extends MutableFrame> removed) {
        // Frames leaving the selection keep their map. Only the mixed state is rechecked here, and
        // the remaining selection is re-adopted once it is empty or uniform.
        if(multiValueSelection.get() && (selection.isEmpty() || !isMultiValueSelection())) {
            multiValueSelection.setValue(false);
            if(!selection.isEmpty())
                onAddSelectedFrames(selection);
        }
    }
    
    @FXML
    private void onSave(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Export color mapping");
        File f = null;
        // Starts in the last used directory when it still exists, otherwise in the user's home
        // directory.
        if(appProperties.containsKey("save_directory"))
            f = new File(appProperties.getProperty("save_directory"));
        if(f == null || !f.exists())
            f = new File(System.getProperty("user.home"));
        fc.setInitialDirectory(f);
        fc.setInitialFileName(activeMutation.get().getName()+".cmap");
        fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Color Map", "*.cmap"));
        f = fc.showSaveDialog(rootNode.getScene().getWindow());
        if(f == null)
            return;
        if(f.getParent() != null)
            appProperties.setProperty("save_directory", f.getParent());
        Properties colorMap = new Properties();
        ColorMapMutation cmm = activeMutation.get();
        for(int color : cmm.getColors()) {
            // Writes hex without leading zeros. For example, 0xFF0000→0x00FF00 is stored as key
            // "ff0000" with value "ff00", which parses back to the same numbers on load.
            colorMap.setProperty(Integer.toHexString(color), Integer.toHexString(cmm.getMapped(color)));
        }
        
        // Write failures are shown to the user in an error alert instead of being passed on.
        try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));) {
            colorMap.store(bos, "LTDrawer Color Map");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "The color map was not saved: " + ioe.getMessage()).show();
        }
    }
    
    @FXML
    private void onOpen(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("Import color mapping");
        File f = null;
        if(appProperties.containsKey("save_directory"))
            f = new File(appProperties.getProperty("save_directory"));
        if(f == null || !f.exists())
            f = new File(System.getProperty("user.home"));
        fc.setInitialDirectory(f);
        fc.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Color Map", "*.cmap"));
        f = fc.showOpenDialog(rootNode.getScene().getWindow());
        if(f == null)
            return;
        if(f.getParent() != null)
            appProperties.setProperty("save_directory", f.getParent());
        
        
        String name = f.getName();
        // Drops only the last extension, and only when the first dot is not at position 0. For
        // example, "sky.v2.cmap" gives "sky.v2", while ".cmap" keeps the whole name.
        if(name.indexOf(".") > 0)
            name = name.substring(0, name.lastIndexOf("."));
        
        Properties colorMap = new Properties();
        try( BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));)  {
            colorMap.load(bis);
            ColorMapMutation cmm = new ColorMapMutation(name);
            for(String color : colorMap.stringPropertyNames()) {
                try {
                    int orig = Integer.parseInt(color, 16);
                    int mapped = Integer.parseInt(colorMap.getProperty(color), 16);
                    cmm.setMapping(orig, mapped);
                } catch (NumberFormatException nfe) {
                    continue;
                }
            }
            ColorMapMutation duplicate = null;
            for(ColorMapMutation m : mutations) {
                if(m.getName().equals(name)) {
                    duplicate = m;
                    break;
                }
            }
            // A map already holding this name takes the loaded mappings in place, so frames using
            // it update. Otherwise the new map is appended, and the list listener adds its name to
            // the combo box.
            if(duplicate != null)
                duplicate.copyFrom(cmm);
            else
                mutations.add(cmm);
        } catch (IOException ioe) {
            // A read failure is only printed, and no map is added or changed.
            ioe.printStackTrace();
        }
        
        
    }
    
}
