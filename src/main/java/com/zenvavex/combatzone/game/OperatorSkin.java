/*
 * A mutable description of an operator appearance, holding a fixed id and built-in flag along with
 * an editable name, price, texture and model type.
 */
package com.zenvavex.combatzone.game;

import net.minecraft.resources.ResourceLocation;

/** Внешность оператора: текстура, модель игрока, цена и название. */
public class OperatorSkin {
    private final String id;
    private String displayName;
    private int price;
    private ResourceLocation textureLocation;
    private String modelType; // "default" if not given
    private boolean builtIn;

    public OperatorSkin(String id, String displayName, int price, ResourceLocation textureLocation, String modelType, boolean builtIn) {
        this.id = id;
        this.displayName = displayName;
        this.price = price;
        this.textureLocation = textureLocation;
        // Only the constructor applies the "default" fallback; setModelType stores null as given.
        this.modelType = modelType != null ? modelType : "default";
        this.builtIn = builtIn;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public int getPrice() { return price; }
    /**
     * Negative prices are clamped to 0 here, but the constructor stores whatever price it
     * receives.
     */
    public void setPrice(int price) { this.price = Math.max(0, price); }
    public ResourceLocation getTextureLocation() { return textureLocation; }
    public void setTextureLocation(ResourceLocation textureLocation) { this.textureLocation = textureLocation; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public boolean isBuiltIn() { return builtIn; }
}
