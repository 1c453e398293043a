package dorberen.dev.sef.utils;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ParticleUtils {
    /**
     * One generator is shared by every method here, so its sequence is interleaved across calls.
     */
    private static final Random RANDOM = new Random();

    /**
     * Spawna particelle da un BlockPos con un offset specifico.
     * @param level Il livello del mondo in cui spawnare la particella.
     * @param particle La particella da spawnare.
     * @param pos Il BlockPos di partenza.
     * @param ofs L'offset dalla posizione del BlockPos.
     */
    public static void spawnParticle(Level level, ParticleOptions particle, BlockPos pos, Vec3 ofs) {
        // The offset is added to the block coordinates with no centring, so (0.5, 0.5, 0.5) is
        // needed to reach the block centre.
        double x = pos.m_123341_() + ofs.f_82479_;
        double y = pos.m_123342_() + ofs.f_82480_;
        double z = pos.m_123343_() + ofs.f_82481_;
        // This overload passes zero for the three trailing values; the next one passes dir in
        // their place.
        level.m_7106_(particle, x, y, z, 0, 0, 0);
    }

    /**
     * Spawna particelle da un BlockPos con offset e direzione specifici.
     * @param level Il livello del mondo.
     * @param particle La particella da spawnare.
     * @param pos Il BlockPos di partenza.
     * @param ofs L'offset dalla posizione del BlockPos.
     * @param dir La direzione di movimento della particella.
     */
    public static void spawnParticle(Level level, ParticleOptions particle, BlockPos pos, Vec3 ofs, Vec3 dir) {
        double x = pos.m_123341_() + ofs.f_82479_;
        double y = pos.m_123342_() + ofs.f_82480_;
        double z = pos.m_123343_() + ofs.f_82481_;
        level.m_7106_(particle, x, y, z, dir.f_82479_, dir.f_82480_, dir.f_82481_);
    }

    /**
     * Spawna particelle a una posizione specifica.
     * @param level Il livello del mondo.
     * @param particle La particella da spawnare.
     * @param pos La posizione di spawn.
     * @param dir La direzione di movimento della particella.
     */
    public static void spawnParticle(Level level, ParticleOptions particle, Vec3 pos, Vec3 dir) {
        level.m_7106_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, dir.f_82479_, dir.f_82480_, dir.f_82481_);
    }

    /**
     * Spawna particelle in una formazione sferica da un punto iniziale.
     * @param level Il livello del mondo.
     * @param particle La particella da spawnare.
     * @param center Il centro della sfera.
     * @param count Il numero di particelle da spawnare.
     * @param speed La velocità delle particelle.
     */
    public static void spawnBurst(Level level, ParticleOptions particle, Vec3 center, int count, double speed) {
        // A count of zero or less spawns nothing.
        for (int i = 0; i < count; i++) {
            // Genera una direzione casuale normalizzata
            double theta = RANDOM.nextDouble() * 2 * Math.PI;
            // Taking acos of a uniform value in [-1, 1] spreads directions evenly over the sphere;
            // a uniform phi would bunch them at the poles. Every velocity has length speed.
            double phi = Math.acos(2 * RANDOM.nextDouble() - 1);
            double dx = Math.sin(phi) * Math.cos(theta) * speed;
            double dy = Math.sin(phi) * Math.sin(theta) * speed;
            double dz = Math.cos(phi) * speed;

            level.m_7106_(particle, center.f_82479_, center.f_82480_, center.f_82481_, dx, dy, dz);
        }
    }

    /**
     * Spawna particelle in una formazione a linea da un punto iniziale a uno finale.
     * @param level Il livello del mondo.
     * @param particle La particella da spawnare.
     * @param start Il punto di partenza.
     * @param end Il punto di fine.
     * @param count Il numero di particelle lungo la linea.
     */
    public static void spawnLine(Level level, ParticleOptions particle, Vec3 start, Vec3 end, int count) {
        Vec3 dir = end.m_82546_(start);
        // The bound is inclusive, so count + 1 particles cover both ends: count 4 gives progress
        // 0, 0.25, 0.5, 0.75 and 1.
        for (int i = 0; i <= count; i++) {
            // With count 0 a single particle lands on start instead of dividing by zero; the ratio
            // is computed in float.
            double progress = count > 0 ? (float) i / count : 0;
            Vec3 pos = start.m_82549_(dir.m_82490_(progress));
            level.m_7106_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0, 0);
        }
    }

    /**
     * Spawna particelle in una formazione a cono.
     * @param level     Il livello del mondo.
     * @param particle  La particella da spawnare.
     * @param center    Il centro del cono.
     * @param direction La direzione del cono.
     * @param speed     La velocità delle particelle.
     * @param spread    L'ampiezza del cono (in gradi).
     * @param count     Il numero di particelle.
     */
    public static void spawnCone(Level level, ParticleOptions particle, Vec3 center, Vec3 direction,
                                 double speed, double spread, int count) {
        Vec3 normDir = direction.m_82541_();

        // Trova un vettore perpendicolare alla direzione
        Vec3 up = new Vec3(0, 1, 0);
        // Within about 8 degrees of vertical the reference switches to (1, 0, 0), so axis1 does
        // not shrink toward zero length.
        if (Math.abs(normDir.m_82526_(up)) > 0.99) {
            up = new Vec3(1, 0, 0);
        }
        Vec3 axis1 = normDir.m_82537_(up).m_82541_();
        // axis1, axis2 and normDir form the frame the random offsets are expressed in.
        Vec3 axis2 = normDir.m_82537_(axis1).m_82541_();

        double spreadRad = Math.toRadians(spread);

        for (int i = 0; i < count; i++) {
            // Genera una direzione casuale all'interno del cono
            double angle = RANDOM.nextDouble() * 2 * Math.PI;
            // spread is the largest angle from the direction, so spread 30 gives a cone 60 degrees
            // wide. The angle is uniform, so particles gather toward the axis more than toward the
            // rim.
            double radSpread = RANDOM.nextDouble() * spreadRad;

            double u = Math.sin(radSpread) * Math.cos(angle);
            double v = Math.sin(radSpread) * Math.sin(angle);
            double w = Math.cos(radSpread);

            // Normalizing before scaling gives every particle exactly speed, whatever the offset.
            Vec3 particleDir = axis1.m_82490_(u).m_82549_(axis2.m_82490_(v)).m_82549_(normDir.m_82490_(w)).m_82541_().m_82490_(speed);

            level.m_7106_(particle, center.f_82479_, center.f_82480_, center.f_82481_,
                    particleDir.f_82479_, particleDir.f_82480_, particleDir.f_82481_);
        }
    }

    /**
     * Spawna particelle in una formazione a getto (spray direzionale).
     * @param level      Il livello del mondo.
     * @param particle   La particella da spawnare.
     * @param pos        Il punto di spawn.
     * @param direction  La direzione del getto.
     * @param speed      La velocità delle particelle.
     * @param randomness La quantità di deviazione casuale.
     * @param count      Il numero di particelle.
     */
    public static void spawnSpray(Level level, ParticleOptions particle, Vec3 pos, Vec3 direction,
                                  double speed, double randomness, int count) {
        Vec3 normDir = direction.m_82541_();

        for (int i = 0; i < count; i++) {
            // Aggiungi variazione casuale alla direzione
            double rx = (RANDOM.nextDouble() - 0.5) * randomness;
            double ry = (RANDOM.nextDouble() - 0.5) * randomness;
            double rz = (RANDOM.nextDouble() - 0.5) * randomness;

            Vec3 particleDir = new Vec3(
                    normDir.f_82479_ * speed + rx,
                    normDir.f_82480_ * speed + ry,
                    normDir.f_82481_ * speed + rz
            );

            level.m_7106_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    particleDir.f_82479_, particleDir.f_82480_, particleDir.f_82481_);
        }
    }

    /**
     * Spawna particelle in una formazione casuale entro un'area.
     * @param level     Il livello del mondo.
     * @param particle  La particella da spawnare.
     * @param center    Il centro dell'area.
     * @param radiusX   Il raggio lungo l'asse X.
     * @param radiusY   Il raggio lungo l'asse Y.
     * @param radiusZ   Il raggio lungo l'asse Z.
     * @param count     Il numero di particelle.
     */
    public static void spawnRandomArea(Level level, ParticleOptions particle, Vec3 center,
                                       double radiusX, double radiusY, double radiusZ, int count) {
        for (int i = 0; i < count; i++) {
            // This fills a box, not an ellipsoid: radiusX 2 spans from two below to two above the
            // centre on that axis.
            double x = center.f_82479_ + (RANDOM.nextDouble() - 0.5) * 2 * radiusX;
            double y = center.f_82480_ + (RANDOM.nextDouble() - 0.5) * 2 * radiusY;
            double z = center.f_82481_ + (RANDOM.nextDouble() - 0.5) * 2 * radiusZ;

            level.m_7106_(particle, x, y, z, 0, 0, 0);
        }
    }

    /**
     * Spawna particelle in un cerchio.
     * @param level     Il livello del mondo.
     * @param particle  La particella da spawnare.
     * @param center    Il centro del cerchio.
     * @param normal    La normale al piano del cerchio.
     * @param radius    Il raggio del cerchio.
     * @param count     Il numero di particelle lungo la circonferenza.
     */
    public static void spawnCircle(Level level, ParticleOptions particle, Vec3 center, Vec3 normal,
                                   double radius, int count) {
        Vec3 unitNormal = normal.m_82541_();

        // Trova un vettore perpendicolare alla normale
        Vec3 up = new Vec3(0, 1, 0);
        // Same near-vertical guard as in spawnCone, keeping axis1 well defined.
        if (Math.abs(unitNormal.m_82526_(up)) > 0.99) {
            up = new Vec3(1, 0, 0);
        }
        Vec3 axis1 = unitNormal.m_82537_(up).m_82541_();
        Vec3 axis2 = unitNormal.m_82537_(axis1).m_82541_();

        // A count of zero skips the loop, so the angle division never runs with zero.
        for (int i = 0; i < count; i++) {
            // Points are evenly spaced with no repeat of the first one; count 8 gives steps of 45
            // degrees.
            double angle = 2 * Math.PI * i / count;
            Vec3 pos = center.m_82549_(
                    axis1.m_82490_(Math.cos(angle) * radius)
            ).m_82549_(
                    axis2.m_82490_(Math.sin(angle) * radius)
            );

            level.m_7106_(particle, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0, 0);
        }
    }
}
