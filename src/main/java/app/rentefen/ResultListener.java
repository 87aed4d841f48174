/*
 * Callback receiving each NUSP command's number, status code and response.
 */
package app.rentefen;

public interface ResultListener {
    void onResult(int command, int statusCode, CommandResponse response);
}
