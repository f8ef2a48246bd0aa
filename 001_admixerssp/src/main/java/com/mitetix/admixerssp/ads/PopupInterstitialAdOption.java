/*
 * Holds display options for a popup interstitial: left and right button texts and colours, the
 * frame colour, whether the right button and back key are used, and a countdown type and length.
 * The string setters ignore null or empty input, keeping the earlier value. The fields are public,
 * so they can also be assigned directly without these checks.
 */
package com.mitetix.admixerssp.ads;

public class PopupInterstitialAdOption {
    public void setDisableBackKey(boolean disableBackKey) {
        isDisableBackKey = disableBackKey;
    }

    public String leftButtonText;
    public String leftButtonColor;
    public String rightButtonText;
    public String rightButtonColor;
    public boolean isUseRightButton;
    public boolean isDisableBackKey;
    public String buttonFrameColor;
    public int countType = 0;
    public int time = 0;

    public void setButtonLeft(String buttonText, String buttonTextColor) {
        if (buttonText != null && buttonText.length() > 0) {
            leftButtonText = buttonText;
        }
        if (buttonTextColor != null && buttonTextColor.length() > 0) {
            leftButtonColor = buttonTextColor;
        }
    }

    public void setButtonRight(String buttonText, String buttonTextColor) {
        if (buttonText != null && buttonText.length() > 0) {
            rightButtonText = buttonText;
        }
        if (buttonTextColor != null && buttonTextColor.length() > 0) {
            rightButtonColor = buttonTextColor;
        }
        // The right button is enabled even when both arguments are empty and no text or colour was
        // stored.
        isUseRightButton = true;

    }

    public void setButtonFrameColor(String color) {
        if (color != null && color.length() > 0) {
            buttonFrameColor = color;
        }
    }

    /**
     * A negative type keeps the previous countType. The seconds are always clamped: 1 gives 2, 7
     * gives 5, and 3 stays 3.
     */
    public void setCountDown(int type, int sec) {
        if(type >= 0)
            countType = type;

        // clamp the countdown to 2..5 seconds
        if (sec > 5)
            time = 5;
        else if (sec < 2)
            time = 2;
        else
            time = sec;
    }

}
