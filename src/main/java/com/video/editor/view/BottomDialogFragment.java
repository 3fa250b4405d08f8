/*
 * Holds the nested Option value type; the outer class has no state or behaviour of its own. An
 * Option's icon, name and premium flag are fixed when it is built, and only its index changes
 * afterwards.
 */
package com.video.editor.view;

import java.io.Serializable;

/**
 * Home of the Option type the option panels (filters, effects, transitions) list.
 */
public class BottomDialogFragment {

    /** One choice of a panel: its icon, its name (which is also the filter's name) and its place. */
    public static class Option implements Serializable {
        private final int iconResId;
        private final String optionName;
        private final boolean prime;
        /**
         * Starts at 0 and is the only mutable field; whoever lists the option assigns it through
         * setIndex.
         */
        private int index;

        public Option(int iconResId, String optionName, boolean prime) {
            this.iconResId = iconResId;
            this.optionName = optionName;
            this.prime = prime;
        }

        public int getIconResId() {
            return iconResId;
        }

        public String getOptionName() {
            return optionName;
        }

        /** Offered only with the premium purchase. */
        public boolean isPrime() {
            return prime;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }
}
