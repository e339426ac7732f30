package com.mivarex.bsperipheral.gamepad.forpubgmhd;

/**
 * One cell of the function grid: the function code, its label, and whether it is the chosen one.
 */
public class GamePadGridItemBean {
    private int code;
    private String name;
    private boolean selected;

    public int getCode() {
        return code;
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
