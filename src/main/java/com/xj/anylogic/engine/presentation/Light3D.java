package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.draw.DrawCommand;
import com.xj.anylogic.engine.internal.draw.DrawVisitor;
import com.xj.anylogic.engine.internal.draw.LightEnableCommand;
import com.xj.anylogic.engine.internal.draw.LightSourceCommand;
import com.xj.anylogic.engine.internal.support.EngineSupport;

import java.awt.Color;

/**
 * 3D Light source entity
 */
public abstract class Light3D extends AbstractLight3D {

	private static final long serialVersionUID = -5059165224372700431L;

	Color diffuseColor;
	Color specularColor;
	Color ambientColor;
	boolean global;
	boolean enabled = true;

	/**
	 * Transient, so a deserialized light starts with no pending update.
	 */
	transient boolean dirty;

	private transient boolean enabledDirty;
	
	Light3D(boolean alwaysUpdate, Color diffuseColor, Color specularColor, Color ambientColor, boolean global) {
		super(alwaysUpdate);
		this.diffuseColor = diffuseColor;
		this.specularColor = specularColor;
		this.ambientColor = ambientColor;
		this.global = global;
	}

	/**
	 * Returns the diffuse color component of this light source. 
	 * @return the diffuse color of this light source
	 */
	public Color getDiffuseColor() {
		return diffuseColor;
	}

	/**
	 * Sets the diffuse color component of this light source. 
	 * If the specified color is the same as the current diffuse color of this light source, no changes occur.
	 * @param diffuseColor the diffuse color to set to this light source
	 */
	public void setDiffuseColor(Color diffuseColor) {
		if (ShapePresentationBase.isNullSafeEqual(diffuseColor, this.diffuseColor)) {
			return;
		}
		this.diffuseColor = diffuseColor;
		// Marks the light for a full update command on the next refresh.
		this.dirty = true;
	}

	/**
	 * Returns the specular color component of this light source. 
	 * @return the specular color of this light source
	 */
	public Color getSpecularColor() {
		return specularColor;
	}

	/**
	 * Sets the specular color component of this light source. 
	 * If the specified color is the same as the current specular color of this light source, no changes occur.
	 * @param specularColor the specular color to set to this light source
	 */
	public void setSpecularColor(Color specularColor) {
		if (ShapePresentationBase.isNullSafeEqual(specularColor, this.specularColor)) {
			return;
		}
		this.specularColor = specularColor;
		this.dirty = true;
	}

	/**
	 * Returns the ambient color component of this light source. 
	 * @return the ambient color of this light source
	 */
	public Color getAmbientColor() {
		return ambientColor;
	}

	/**
	 * Sets the ambient color component of this light source. 
	 * If the specified color is the same as the current ambient color of this light source, no changes occur.
	 * @param ambientColor the ambient color to set to this light source
	 */
	public void setAmbientColor(Color ambientColor) {
		if (ShapePresentationBase.isNullSafeEqual(ambientColor, this.ambientColor)) {
			return;
		}
		this.ambientColor = ambientColor;
		this.dirty = true;
	}

	/**
	 * Returns <b>true</b> if this light source is "global", otherwise returns <b>false</b>.
	 * @return whether this light source is <b>global</b> or not
	 */
	public boolean isGlobal() {
		return global;
	}

	/**
	 * Sets whether this light source is "global". 
	 * If the specified value is equal to the current status of this light source, no changes happen.
	 * @param isGlobal true to make this light source "global"
	 */
	public void setGlobal(boolean isGlobal) {
		if (isGlobal == global) {
			return;
		}
		this.global = isGlobal;
		this.dirty = true;
	}

	/**
	 * Enables or disables this light source.
	 * @param enabled should this light source be enabled
	 */
	public void setEnabled(boolean enabled) {
		if (enabled == this.enabled) {
			return;
		}
		this.enabled = enabled;
		// Only the enabled state changed, so a lighter enable command is sent instead of a full
		// update.
		this.enabledDirty = true;
	}

	/**
	 * Returns true if this light source is enabled, otherwise false
	 * @return true if this light source is enabled, otherwise false
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public ShapeGroup getGroup() {
		return owner;
	}

	@Override
	public Presentable getPresentable() {
		return super.getPresentable();
	}

	public String getName() { return EngineSupport.getShapeName(this, getPresentable()); }

	@Override
	final int getElementCount() {
		return super.getElementCount() + 1;
	}

	@Override
	final DrawCommand[] createElements() {
		DrawCommand[] elements = super.createElements();
		// Fills the extra slot counted by getElementCount, just past the elements of the
		// superclass.
		elements[super.getElementCount()] = createUpdateAction();
		return elements;
	}

	abstract LightSourceCommand createUpdateAction();

	private LightEnableCommand createEnabledPart() {
		return new LightEnableCommand(this, enabled);
	}

	@Override
	public void update() {

	}

	@Override
	final void appendRefresh(DrawVisitor aVisitor) {
		super.appendRefresh(aVisitor);
		// A full update also drops any pending enable change, so only one command is added per
		// refresh.
		if (dirty) {
			aVisitor.add(createUpdateAction());
			dirty = false;
			enabledDirty = false;
		}
		if (enabledDirty) {
			aVisitor.add(createEnabledPart());
			enabledDirty = false;
		}
	}

	@Override
	final void rebuild() {
		// Requests a refresh unless the light updates every frame. The flag is only ever set here,
		// never cleared.
		needsRefresh |= !alwaysUpdate;
	}

	@Override
	public Light3D clone() {
		return (Light3D) copyFor(null);
	}
}
