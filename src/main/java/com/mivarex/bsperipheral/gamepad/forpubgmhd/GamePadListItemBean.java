package com.mivarex.bsperipheral.gamepad.forpubgmhd;

/**
 * One row of the left pad's function-key list: the key type, the function code the pad sent, its
 * label and picture, and whether the row is highlighted.
 */
public class GamePadListItemBean {
    private int gamePadKeyType;
    private int code;
    private String name;
    private int drawableId;
    private boolean selected;

    public int getGamePadKeyType() {
        return gamePadKeyType;
    }

    public void setGamePadKeyType(int gamePadKeyType) {
        this.gamePadKeyType = gamePadKeyType;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
