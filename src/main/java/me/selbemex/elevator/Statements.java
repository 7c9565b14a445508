/*
 * Holds one statement line as four strings (type, detail, amount, date) that are set once in the
 * constructor and read through package-private getters.
 */
package me.selbemex.elevator;

/**
 * ############### Class to Show User Statements
 *
 */
class Statements {
    private String type;
    private String detail;
    private String amount;
    private String date;

    // Constructor:
    Statements(String type, String detail, String amount, String date) {
        // Arguments arrive in type, detail, amount, date order.
        this.amount = amount;
        this.date = date;
        this.detail = detail;
        this.type = type;
    }

    // Getters for each field
    String getType() {
        return type;
    }

    String getDetail() {
        return detail;
    }

    String getAmount() {
        return amount;
    }

    String getDate() {
        return date;
    }
}
