/*
 * Wraps a Go-side object that is known only by an integer reference number registered with Seq.
 * The no-argument constructor gets a fresh number from native __New, while the other wraps a
 * number it is given. Both pass it to Seq.trackGoRef, and incRefnum calls Seq.incGoRef before
 * returning the number.
 */
package dravofen;

import go.Seq;

public final class TunnelHandle implements Seq.Proxy {
    static { Dravofen.touch(); }

    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TunnelHandle() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public TunnelHandle(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    private static native int __New();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof dravofen.TunnelHandle)) {
            return false;
        }
        dravofen.TunnelHandle that = (dravofen.TunnelHandle)o;
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunnelHandle").append("{");
        return b.append("}").toString();
    }
}
