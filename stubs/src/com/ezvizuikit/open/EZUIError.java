// Stand-in for the EZUIKit cloud camera player's error object: carries a message only.
package com.ezvizuikit.open;

public class EZUIError {
    private final String errorString;

    public EZUIError(String errorString) {
        this.errorString = errorString;
    }

    public String getErrorString() {
        return errorString;
    }

    @Override
    public String toString() {
        return "EZUIError: " + errorString;
    }
}
