/*
 * Stateless final class; its int constructor ignores the argument and delegates.
 */
package aad.authjobs;

public final class Marker {

    public Marker() {
    }

    public Marker(int unused) {
        this();
    }
}
