/*
 * Keeps a row view and a WiFiSuitController for each suit in the list model, creating and removing
 * them as the model's list changes, and tracks which suit the user last clicked. initialize
 * registers this object as the list listener before starting the model's scanning, so no change is
 * missed.
 */
package com.lb.ltdrawer.suit;

import com.lb.beans.ObservableArrayList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/** The controller for the suit list: the menu pane on the left, which displays a list of available suits.*/
public class WiFiSuitListController implements ListChangeListener<WiFiSuitModel> {
	@FXML private Pane list;
	/**
	 * Maps each suit model to its controller, so a removed suit's view and listeners can be found
	 * again.
	 */
	private Map<WiFiSuitModel, WiFiSuitController> controllers;
	private WiFiSuitListModel model;
	private ObservableArrayList<WiFiSuitController> suitControllers;
	private ObjectProperty<WiFiSuitModel> selectedSuit;
	
	public WiFiSuitListController() {
		this(new WiFiSuitListModel());
	}
	
	public WiFiSuitListController(WiFiSuitListModel model) {
		super();
		this.suitControllers = new ObservableArrayList<>();
		this.selectedSuit = new SimpleObjectProperty<>();
		this.model = model;
		this.controllers = new HashMap<>();
	}
	
	public ObservableArrayList<WiFiSuitController> suitControllersProperty() {
		return this.suitControllers;
	}
	
	/**
	 * Get the associated suit list model.
	 * @return the {@link WiFiSuitListModel} of this controller.
	 */
	public WiFiSuitListModel getModel() {
		return this.model;
	}
	
	public ReadOnlyObjectProperty<WiFiSuitModel> selectedSuitProperty() {
		return this.selectedSuit;
	}
	
	@FXML
	private void initialize() {
		this.model.suitListProperty().addListener(this);
		this.model.launchTasks();
	}
	
	@Override
	public void onChanged(ListChangeListener.Change<? extends WiFiSuitModel> c) {
		while(c.next()) {
			if(c.wasPermutated()) {
				for(int i = c.getFrom(); i < c.getTo(); i++) {
				}
			}
			else if(c.wasUpdated()) continue;
			else {
				WiFiSuitController controller;
				// Removals are handled before additions. A removed suit that was selected clears
				// the selection, so a suit no longer listed is never reported as selected.
				for(WiFiSuitModel suit : c.getRemoved()) {
					controller = this.controllers.get(suit);
					controller.unbind();
					this.list.getChildren().remove(controller.getTopNode());
					this.controllers.remove(suit);
					this.suitControllers.remove(controller);
					if(selectedSuit.get() == suit) this.selectedSuit.set(null);
				}
				for(WiFiSuitModel suit : c.getAddedSubList()) {
					try {
						controller = new WiFiSuitController(suit);
						FXMLLoader fxmlSuitLoader = new FXMLLoader(this.getClass().getResource("wifi_suit.fxml"));
						fxmlSuitLoader.setController(controller);
						Parent view = fxmlSuitLoader.load();
						// Inserting at index 1 keeps the pane's first child in place and puts each
						// new suit above earlier ones. The pane therefore needs at least one child
						// before the first suit arrives.
						this.list.getChildren().add(1, view);
						view.setOnMouseClicked(e -> this.selectedSuit.set(suit));
						this.controllers.put(suit, controller);
						this.suitControllers.add(controller);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						System.exit(1);
					}
				}
			}
		}
	}
}
