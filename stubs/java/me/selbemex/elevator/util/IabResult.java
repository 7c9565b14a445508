/*
 * Stand-in for the Play billing helper's IabResult: only the members that the app calls.
 */
package me.selbemex.elevator.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // Prints the message and the raw response number as given; the sample helper's IabResult
        // puts a text description of the code into the message instead, and uses that description
        // alone when the message is empty.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
