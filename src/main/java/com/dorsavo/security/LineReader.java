/*
 * Splits a byte stream into lines ended by CR, LF or CR LF, turning each byte into one char.
 * hasNext reads the next line into the shared line field and next only returns it, so each next
 * must follow exactly one hasNext.
 */
package com.dorsavo.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

class LineReader implements Iterable<String> {
    String line;
    InputStream reader;
    
    LineReader(InputStream is){
        this.reader = is;
    }
    
    @Override
    public Iterator<String> iterator() {
        return new Iterator(){
            // Holds the byte read after a CR when it is not LF, so that byte starts the next line
            // instead of being lost.
            int pending = -1;
            @Override
            public boolean hasNext() {
                try {
                    StringBuffer buf = new StringBuffer();
                    while(true){
                        int c = pending != -1 ? pending : reader.read();
                        pending = -1;
                        if(c == -1){
                            line = buf.toString();
                            // A last line without a terminator counts only when non-empty, while
                            // an empty line before a terminator is still returned as an empty
                            // string.
                            if(line.length() > 0){
                                return true;
                            } else {
                                return false;
                            }
                        } else if(c == '\r'){
                            int n = reader.read(); // skip a following newline
                            if(n != '\n'){
                                pending = n;
                            }
                            line = buf.toString();
                            return true;
                        } else if(c == '\n'){
                            line = buf.toString(); 
                            return true;
                        } else {
                            buf.append((char)c);
                        }
                    }
                } catch (IOException e) {
                    // I/O failures surface as an unchecked exception because Iterator methods
                    // cannot throw IOException.
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
            String currentLine(){
                return line;
            }
            @Override
            public Object next() {
                return currentLine();
            }
        };
    }
}
