/*
 * Pairs a CstString name with a Constant value, rejecting null for either, and orders pairs by
 * name first and value second; equals and hashCode use the same two fields, so pairs that are
 * equal also compare as zero and hash alike.
 */
package app.attributes;

import com.android.dx.rop.cst.Constant;
import com.android.dx.rop.cst.CstString;

public final class Attribute implements Comparable {
    private final CstString name;
    private final Constant value;

    public Attribute(CstString name, Constant value)
    {
        if(name == null) {
            throw new NullPointerException("name == null");
        } else if(value == null) {
            throw new NullPointerException("value == null");
        } else {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Name decides first; only attributes with equal names fall through to Constant.compareTo on
     * their values.
     */
    public int compareWith(Attribute other) {
        int result = this.name.compareTo(other.name);
        return result != 0 ? result : this.value.compareTo(other.value);
    }

    public CstString getName() {
        return this.name;
    }

    public Constant getValue() {
        return this.value;
    }

    @Override
    public int compareTo(Object o) {
        // A non-Attribute argument fails this cast with ClassCastException.
        return this.compareWith((Attribute)o);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Attribute)) {
            return false;
        } else {
            Attribute other = (Attribute)o;
            return this.name.equals(other.name) && this.value.equals(other.value);
        }
    }

    @Override
    public int hashCode() {
        int result = this.name.hashCode();
        // Mixes the two field hashes with the usual multiplier of 31, covering exactly the fields
        // that equals compares.
        result = result * 31 + this.value.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return this.name.toHuman() + ":" + this.value;
    }
}
