// Stand-in for Yandex runtime's Error (not served here): what a failed request reports.
package com.yandex.runtime;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
