package com.mivarex.bsperipheral.gamepad.forpubgmhd;

import android.view.View;
import android.widget.ImageView;

/**
 * One key of the details view: its key type, its picture, the grid position of the function it
 * is given, and whether it is the key being edited.
 */
public class GamePadKeyBean {
    private int gamePadKeyType;
    private ImageView view;
    private int position;
    private boolean selected;

    public int getGamePadKeyType() {
        return gamePadKeyType;
    }

    public void setGamePadKeyType(int gamePadKeyType) {
        this.gamePadKeyType = gamePadKeyType;
    }

    public View getView() {
        return view;
    }

    public void setView(ImageView view) {
        this.view = view;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
