package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Marks input components as valid or invalid, and draws embedded objects into the 3D scene.
 */
final class ComponentEnabler {
    
    /** Client property holding the border a component had before it was marked invalid. */
    private static final String VALID_BORDER = "xjal.validBorder";
    
    private static final Color INVALID_COLOR = Color.RED;
    
    private ComponentEnabler() {
    }
    
    /**
     * Marks the component as valid (its own border) or invalid (a red frame). The component stays
     * usable either way, so an invalid entry can be corrected.
     */
    static void setValid(JComponent component, boolean valid) {
        Object saved = component.getClientProperty(VALID_BORDER);
        if (valid) {
            if (saved != null) {
                component.putClientProperty(VALID_BORDER, null);
                component.setBorder(saved instanceof Border ? (Border)saved : null);
            }
        } else if (saved == null) {
            Border border = component.getBorder();
            // A component without a border is recorded with a marker so that it gets none back.
            component.putClientProperty(VALID_BORDER, border != null ? border : Boolean.FALSE);
            component.setBorder(border != null
                    ? BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(INVALID_COLOR), border)
                    : BorderFactory.createLineBorder(INVALID_COLOR));
        }
    }
    
    /**
     * Sends the presentation of an embedded object to the 3D scene of the panel: its persistent
     * presentation shape is drawn through {@link Shape#drawEmbedded(Panel, boolean)}.
     */
    static void drawIn3D(ActiveObject embedded, Panel panel, boolean select) {
        Object shape = embedded.getPersistentShape(0);
        if (shape instanceof Shape) {
            ((Shape)shape).drawEmbedded(panel, select);
        }
    }
}
