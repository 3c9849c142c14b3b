/*
 * Splits constraint text from a Reader into tokens. nextToken skips blanks and returns a brace or
 * a word, dropping a colon that follows it, and the public methods check or convert that token.
 * getText reads raw characters to the end of the line instead. Holding back one token lets a
 * reader look at a key and return it, and the PushbackReader holds back one character so that the
 * next read sees a word's delimiter again.
 */
package com.ralrotro.util;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Reads the text that the layout constraints write: keys ending in a colon, integers, braces
 * around lists, and free text that runs to the end of its line. A token is a brace or a run of
 * characters up to a blank, a colon or a brace; a colon right after a token is consumed with it.
 * Every method throws an IOException when the input ends or does not hold what it expects.
 */
public class TSParser {

    /**
     * The default pushback buffer holds a single character, which is all that nextToken ever
     * unreads.
     */
    private PushbackReader input;

    // The last token read, and the token that pushBack returned to be read again.
    private String lastToken;
    private String pushedBackToken;


    public TSParser(Reader reader) {
        this.input = new PushbackReader(reader);
    }


    /**
     * Reads the key, which must be the given one, and the colon after it.
     */
    public void parseInputString(String key) throws IOException {
        String token = nextToken();

        // The colon is already gone, so both "level:" and "level" in the input match the key
        // "level".
        if (!token.equals(key)) {
            throw new IOException("expected " + key + ": but found " + token);
        }
    }


    /**
     * Returns the rest of the current line, blanks included, without the line break.
     */
    public String getText() throws IOException {
        StringBuilder text = new StringBuilder();
        // Reads straight from the input and skips any pushed-back token, so it starts right after
        // the last token read. With the input "name: Foo" and getString having returned "name", it
        // returns " Foo" with its leading blank.
        int c = this.input.read();

        // End of input stops the loop without an exception and returns whatever was read, possibly
        // an empty string.
        while (c != -1 && c != '\n') {
            text.append((char) c);
            c = this.input.read();
        }

        // Dropping a trailing carriage return makes CRLF input give the same text as LF input.
        if (text.length() > 0 && text.charAt(text.length() - 1) == '\r') {
            text.setLength(text.length() - 1);
        }

        return text.toString();
    }


    public int getInt() throws IOException {
        String token = nextToken();

        try {
            // parseInt accepts a leading sign, so "-3" reads as -3, while "3.0" or a value beyond
            // int range becomes the IOException below.
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new IOException("expected an integer but found " + token);
        }
    }


    /**
     * Returns the next token, without its colon.
     */
    public String getString() throws IOException {
        return nextToken();
    }


    /**
     * Makes the last token read the next one to be read again.
     */
    public void pushBack() {
        // Only one token is held, so calling pushBack twice before a read still returns that token
        // only once.
        this.pushedBackToken = this.lastToken;
    }


    public void parseOpenBracket() throws IOException {
        parseInputString("{");
    }


    public void parseCloseBracket() throws IOException {
        parseInputString("}");
    }


    private String nextToken() throws IOException {
        // The pushed-back token was stored without its colon, so returning it consumes nothing
        // more from the input.
        if (this.pushedBackToken != null) {
            this.lastToken = this.pushedBackToken;
            this.pushedBackToken = null;
            return this.lastToken;
        }

        int c = this.input.read();

        while (c != -1 && Character.isWhitespace(c)) {
            c = this.input.read();
        }

        if (c == -1) {
            throw new IOException("unexpected end of input");
        }

        StringBuilder token = new StringBuilder();

        // A lone colon becomes a token of its own. Braces never join a word, so "{a}" reads as
        // "{", "a", "}".
        if (c == '{' || c == '}' || c == ':') {
            token.append((char) c);
        } else {
            while (c != -1 && !Character.isWhitespace(c) && c != ':' && c != '{' && c != '}') {
                token.append((char) c);
                c = this.input.read();
            }

            // A colon belongs to the token before it; anything else is left for the next read.
            if (c != -1 && c != ':') {
                // The blank or brace goes back so that the next call starts from it. A brace
                // returned here is read as its own token next time.
                this.input.unread(c);
            }
        }

        this.lastToken = token.toString();
        return this.lastToken;
    }
}
