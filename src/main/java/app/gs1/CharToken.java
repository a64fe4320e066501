/*
 * Token holding one character together with the position given to Token.
 */
package app.gs1;

public final class CharToken extends Token {
    public final char symbol;

    public CharToken(int position, char symbol) {
        super(position);
        this.symbol = symbol;
    }
}
