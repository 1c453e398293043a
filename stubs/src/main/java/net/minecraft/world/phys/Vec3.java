// Stand-in for Minecraft's net.minecraft.world.phys.Vec3, holding only the members this mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;
import org.joml.Vector3f;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);

    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.f_82479_ = x;
        this.f_82480_ = y;
        this.f_82481_ = z;
    }

    /** The corner of the given integer vector. */
    public static Vec3 m_82528_(Vec3i v) {
        return new Vec3(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    public double m_7096_() { return f_82479_; }
    public double m_7098_() { return f_82480_; }
    public double m_7094_() { return f_82481_; }

    public Vec3 m_82546_(Vec3 o) { return new Vec3(f_82479_ - o.f_82479_, f_82480_ - o.f_82480_, f_82481_ - o.f_82481_); }
    public Vec3 m_82549_(Vec3 o) { return new Vec3(f_82479_ + o.f_82479_, f_82480_ + o.f_82480_, f_82481_ + o.f_82481_); }
    public Vec3 m_82520_(double dx, double dy, double dz) { return new Vec3(f_82479_ + dx, f_82480_ + dy, f_82481_ + dz); }
    public Vec3 m_82490_(double s) { return new Vec3(f_82479_ * s, f_82480_ * s, f_82481_ * s); }
    public double m_82526_(Vec3 o) { return f_82479_ * o.f_82479_ + f_82480_ * o.f_82480_ + f_82481_ * o.f_82481_; }

    public Vec3 m_82537_(Vec3 o) {
        return new Vec3(f_82480_ * o.f_82481_ - f_82481_ * o.f_82480_,
                f_82481_ * o.f_82479_ - f_82479_ * o.f_82481_,
                f_82479_ * o.f_82480_ - f_82480_ * o.f_82479_);
    }

    public double m_82556_() { return m_82526_(this); }

    public Vec3 m_82541_() {
        double len = Math.sqrt(m_82556_());
        return len < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / len, f_82480_ / len, f_82481_ / len);
    }

    public Vector3f m_252839_() { return new Vector3f((float) f_82479_, (float) f_82480_, (float) f_82481_); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0
                && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(f_82479_, f_82480_, f_82481_);
    }

    @Override
    public String toString() {
        return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")";
    }
}
