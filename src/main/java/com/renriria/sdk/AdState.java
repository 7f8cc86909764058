package com.renriria.sdk;

/**
 * Defines the state of the ad view.
 */
enum AdState {

    LOADING("Loading"),
    DEFAULT("Default"),
    RESIZED("Resized"),
    EXPANDED("Expanded"),
    HIDDEN("Hidden");

    private final String label;

    AdState(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Returns the capitalized label, so EXPANDED gives "Expanded" rather than the constant
        // name.
        return label;
    }

}
