/*
 * Builds every image of the presentation window as a fully transparent ARGB buffer of a fixed
 * size, once per instance, at field initialisation. Each tool and status bar image is wrapped in
 * an ImageIcon, mostly 16 by 16, while the parameter panel title images stay plain Image objects
 * of 11 by 11. getIconImages pairs the shared 16-pixel application image with two larger ones it
 * makes on each call, for the window's icon list.
 */
package com.xj.anylogic.engine.presentation;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Images of the presentation window: tool bar, status bar, run time pop-up and parameter panel.
 * They are blank (transparent) placeholders of the sizes the components use.
 */
final class PanelIcons {
    
    /**
     * Also serves as the 16-pixel entry returned by getIconImages, so both uses share one image.
     */
    final ImageIcon appIcon = icon(16, 16);
    /**
     * Only 7 pixels wide, unlike the square tool bar icons around it.
     */
    final ImageIcon arrowIcon = icon(7, 16);
    final ImageIcon calendarIcon = icon(16, 16);
    final ImageIcon customizeIcon = icon(16, 16);
    final ImageIcon gcIcon = icon(16, 16);
    final ImageIcon experimentIcon = icon(16, 16);
    final ImageIcon simulationIcon = icon(16, 16);
    final ImageIcon realTimeIcon = icon(16, 16);
    final ImageIcon stoppedIcon = icon(16, 16);
    final ImageIcon pausedIcon = icon(16, 16);
    final ImageIcon runningIcon = icon(16, 16);
    final ImageIcon stoppingRunIcon = icon(16, 16);
    final ImageIcon stoppingExperimentIcon = icon(16, 16);
    final ImageIcon initializingIcon = icon(16, 16);
    final ImageIcon runUntilIcon = icon(16, 16);
    final ImageIcon pauseAtIcon = icon(16, 16);
    final ImageIcon runForIcon = icon(16, 16);
    final ImageIcon pauseAfterIcon = icon(16, 16);
    final ImageIcon runIcon = icon(16, 16);
    final ImageIcon pauseIcon = icon(16, 16);
    final ImageIcon stepIcon = icon(16, 16);
    final ImageIcon stopIcon = icon(16, 16);
    final ImageIcon slowDownIcon = icon(16, 16);
    final ImageIcon speedUpIcon = icon(16, 16);
    final ImageIcon virtualTimeIcon = icon(16, 16);
    final ImageIcon framesRareIcon = icon(16, 16);
    final ImageIcon framesFrequentIcon = icon(16, 16);
    final ImageIcon adaptiveFramesIcon = icon(16, 16);
    final ImageIcon zoomInIcon = icon(16, 16);
    final ImageIcon zoomOutIcon = icon(16, 16);
    final ImageIcon homeIcon = icon(16, 16);
    final ImageIcon areaIcon = icon(16, 16);
    final ImageIcon fullScreenIcon = icon(16, 16);
    final ImageIcon levelTopIcon = icon(16, 16);
    final ImageIcon levelRootIcon = icon(16, 16);
    final ImageIcon levelUpIcon = icon(16, 16);
    final ImageIcon saveIcon = icon(16, 16);
    final ImageIcon loadIcon = icon(16, 16);
    final ImageIcon importIcon = icon(16, 16);
    final ImageIcon exportIcon = icon(16, 16);
    /**
     * 48 by 16, three icon widths side by side.
     */
    final ImageIcon logoIcon = icon(48, 16);
    
    /** Parameter panel menu icons. */
    final Icon copyIcon = icon(16, 16);
    /**
     * Typed as Icon, so users of these two fields see only the Icon interface, not the ImageIcon
     * methods.
     */
    final Icon closeMenuIcon = icon(16, 16);
    
    /** Parameter panel title icons (11 x 11, drawn 13 pixels apart). */
    final Image chartIcon = image(11, 11);
    /**
     * Hover and disabled variants follow their base image; text and close have no disabled
     * variant.
     */
    final Image chartIconHover = image(11, 11);
    final Image chartIconDisabled = image(11, 11);
    final Image textIcon = image(11, 11);
    final Image textIconHover = image(11, 11);
    final Image editIcon = image(11, 11);
    final Image editIconHover = image(11, 11);
    final Image editIconDisabled = image(11, 11);
    final Image closeIcon = image(11, 11);
    final Image closeIconHover = image(11, 11);
    
    /**
     * Returns the window icons in the sizes 16, 32 and 48.
     */
    List<? extends Image> getIconImages() {
        // The 32 and 48 pixel images are created anew on every call, so two calls give different
        // objects for them but the same 16-pixel one.
        return Arrays.asList(appIcon.getImage(), image(32, 32), image(48, 48));
    }
    
    private static ImageIcon icon(int width, int height) {
        // Every ImageIcon wraps its own new buffer, so no two fields share pixels.
        return new ImageIcon(image(width, height));
    }
    
    private static Image image(int width, int height) {
        // TYPE_INT_ARGB pixels start at zero, which is fully transparent; BufferedImage throws
        // IllegalArgumentException for a zero or negative size.
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }
}
