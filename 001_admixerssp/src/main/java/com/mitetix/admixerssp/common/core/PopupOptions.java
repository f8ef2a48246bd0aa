/*
 * Holds the close-popup button texts, colors, back-key flag and countdown settings as raw values
 * and resolves them in the getters. Null or empty texts fall back to fixed default labels. Color
 * strings are stored as given and parsed only when read, with fixed default colors when unset. The
 * setters do no checks, so any value passes through unchanged until a getter reads it.
 */
package com.mitetix.admixerssp.common.core;

import android.graphics.Color;

public class PopupOptions {

  private String closeText;
  private String buttonColor;

  private String exitText;

  private String rightButtonColor;
  private boolean useRightButton;

  private boolean backKeyDisabled;
  private String frameColor;

  private int countdownType;
  private int countdownCount;

  /**
   * The only field with a non-zero default; countdownType and countdownCount start at 0 and the
   * booleans at false.
   */
  private int closeBound = 100;

  public String getCloseText() {
    if (closeText == null || closeText.isEmpty()) {
      return "광고 닫기";
    }

    return closeText;
  }

  public void setCloseText(String closeText) {
    this.closeText = closeText;
  }

  public int getButtonColor() {
    if (buttonColor == null || buttonColor.isEmpty()) {
      return Color.parseColor("#F6F6F6");
    }

    // Parsing happens on every call, not in the setter, so a malformed color string throws
    // IllegalArgumentException here, when it is read.
    return Color.parseColor(buttonColor);
  }

  public void setButtonColor(String buttonColor) {
    this.buttonColor = buttonColor;
  }

  public String getExitText() {
    if (exitText == null || exitText.isEmpty()) {
      return "앱종료";
    }

    return exitText;
  }

  public void setExitText(String exitText) {
    this.exitText = exitText;
  }

  public int getRightButtonColor() {
    if (rightButtonColor == null || rightButtonColor.isEmpty()) {
      // Falls back through getButtonColor, so when neither color is set both buttons share the
      // same default color.
      return getButtonColor();
    }

    return Color.parseColor(rightButtonColor);
  }

  public void setRightButtonColor(String rightButtonColor) {
    this.rightButtonColor = rightButtonColor;
  }

  public boolean isUseRightButton() {
    return useRightButton;
  }

  public void setUseRightButton(boolean useRightButton) {
    this.useRightButton = useRightButton;
  }

  public boolean isBackKeyDisabled() {
    return backKeyDisabled;
  }

  public void setBackKeyDisabled(boolean backKeyDisabled) {
    this.backKeyDisabled = backKeyDisabled;
  }

  public int getFrameColor() {
    if (frameColor == null || frameColor.isEmpty()) {
      return Color.parseColor("#EBEBEB");
    }

    // Like the button colors, an unset or empty frame color gives a fixed default, and any other
    // value is parsed only at this point.
    return Color.parseColor(frameColor);
  }

  public void setFrameColor(String frameColor) {
    this.frameColor = frameColor;
  }

  public void setCountdownType(int countdownType) {
    this.countdownType = countdownType;
  }

  public void setCountdownCount(int countdownCount) {
    this.countdownCount = countdownCount;
  }

  public int getCountdownType() {
    return countdownType;
  }

  public int getCountdownCount() {
    return countdownCount;
  }

  public void setCloseBound(int closeBound) {
    this.closeBound = closeBound;
  }

  public int getCloseBound() {
    return closeBound;
  }
}
