/*
 * Draws client-side links from each cached device position to each of its speaker positions. Each
 * link is a camera-facing ribbon that wobbles, pulses in alpha and fades from blue at the device
 * to green at the speaker, with a pulsing, spinning wireframe cube at each end. onRenderLevel
 * reads DeviceConnectionCache at the after-translucent stage and fills one buffer with ribbon
 * quads from drawThickAnimatedLine, then uploads it. It then refills the same buffer with cube
 * edge pairs from drawCube and uploads again. The login and logout handlers empty the shared cache
 * so links from an earlier session are not drawn.
 */
package dorberen.dev.sef.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import dorberen.dev.sef.config.ConfigManager;

/**
 * Listens on the Forge event bus, on the client only.
 */
@Mod.EventBusSubscriber(modid = "sef", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class DeviceConnectionRenderer {

    /**
     * Full ribbon width in blocks; each side is offset by half of it, 0.015.
     */
    private static final float LINE_WIDTH = 0.03f;

    /**
     * Half-extents of the cubes: the speaker cube's edge is 2 × 0.12 = 0.24 blocks before pulsing,
     * and the device cube uses 0.08.
     */
    private static final float CUBE_SIZE  = 0.12f;
    private static final float CUBE_SIZE_SMALL  = 0.08f;

    /**
     * Ribbon colour at the device end (t = 0) and at the speaker end (t = 1); segments interpolate
     * between them.
     */
    private static final float LINE_START_R = 0.20f, LINE_START_G = 0.60f, LINE_START_B = 1.00f;
    private static final float LINE_END_R   = 0.00f, LINE_END_G   = 1.00f, LINE_END_B   = 0.00f;
    /**
     * Bounds of the ribbon's alpha pulse.
     */
    private static final float LINE_ALPHA_MIN = 0.3f, LINE_ALPHA_MAX = 1.0f;

    /**
     * Device cube colour and alpha, chosen when drawCube gets small = true.
     */
    private static final float CUBE_DEVICE_R  = 0.2f, CUBE_DEVICE_G  = 0.6f, CUBE_DEVICE_B  = 1.00f;
    private static final float CUBE_DEVICE_A  = 0.85f;

    /**
     * Speaker cube colour and alpha, chosen when drawCube gets small = false.
     */
    private static final float CUBE_SPEAKER_R = 0.00f, CUBE_SPEAKER_G = 1.00f, CUBE_SPEAKER_B = 0.00f;
    private static final float CUBE_SPEAKER_A = 0.85f;

    @SubscribeEvent
    public static void onPlayerLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        DeviceConnectionCache.clear();
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        DeviceConnectionCache.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This handler runs for several stages; only the after-translucent stage draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!ConfigManager.canShowDeviceLinks()) return;

        Map<BlockPos, DeviceConnectionCache.Entry> all = DeviceConnectionCache.getAll();
        // An empty cache returns before any render state is changed.
        if (all.isEmpty()) return;

        Minecraft mc = Minecraft.m_91087_();
        // Game time is read from mc.f_91073_, so nothing is drawn while it is null.
        if (mc.f_91073_ == null) return;

        long gameTime = mc.f_91073_.m_46467_();
        float pt = event.getPartialTick();
        // Turns ticks into animation time, so 20 ticks give (20 + 0) × 0.05 = 1.0; the partial
        // tick keeps motion smooth between ticks.
        float time = (gameTime + pt) * 0.05f;

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack ps = event.getPoseStack();

        // Pushes the pose and shifts it by the negative camera position, so vertices can use world
        // coordinates directly; popped again at the end.
        ps.m_85836_();
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.applyModelViewMatrix();
        // Blending is on for the alpha pulse, depth testing is off so links show through blocks,
        // and culling is off so ribbons show from both sides.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        // This matrix already includes the camera shift and is applied to every vertex in both
        // passes.
        Matrix4f mat = ps.m_85850_().m_252922_();
        float camX = (float) cam.f_82479_;
        float camY = (float) cam.f_82480_;
        float camZ = (float) cam.f_82481_;

        // One builder serves both passes; each begin must be closed by its upload before the next
        // begin.
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();

        // First pass: quads, four vertices per ribbon segment.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (Map.Entry<BlockPos, DeviceConnectionCache.Entry> e : all.entrySet()) {
            BlockPos dev = e.getKey();
            // Links start and end at block centres, hence the +0.5 on each axis.
            float ox = dev.m_123341_() + 0.5f;
            float oy = dev.m_123342_() + 0.5f;
            float oz = dev.m_123343_() + 0.5f;

            for (BlockPos sp : e.getValue().speakers()) {
                float sx = sp.m_123341_() + 0.5f;
                float sy = sp.m_123342_() + 0.5f;
                float sz = sp.m_123343_() + 0.5f;

                drawThickAnimatedLine(buf, mat, ox, oy, oz, sx, sy, sz, camX, camY, camZ, time);
            }
        }

        BufferUploader.m_231202_(buf.m_231175_());

        // Second pass: DEBUG_LINES, where each pair of vertices forms one cube edge.
        buf.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (Map.Entry<BlockPos, DeviceConnectionCache.Entry> e : all.entrySet()) {
            BlockPos dev = e.getKey();
            float ox = dev.m_123341_() + 0.5f;
            float oy = dev.m_123342_() + 0.5f;
            float oz = dev.m_123343_() + 0.5f;

            for (BlockPos sp : e.getValue().speakers()) {
                float sx = sp.m_123341_() + 0.5f;
                float sy = sp.m_123342_() + 0.5f;
                float sz = sp.m_123343_() + 0.5f;

                // The device cube is emitted once per link at the same spot; the small flag
                // selects the device colour, size and spin.
                drawCube(buf, mat, ox, oy, oz, CUBE_SIZE_SMALL, time, true);
                drawCube(buf, mat, sx, sy, sz, CUBE_SIZE, time, false);
            }
        }

        BufferUploader.m_231202_(buf.m_231175_());

        // ── Restore state ────────────────────────────────────────────────────
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();

        // Pops the camera shift and reapplies the restored model-view matrix.
        ps.m_85849_();
        RenderSystem.applyModelViewMatrix();
    }

    // ── Animated thick line ───────────────────────────────────────────────────

    private static void drawThickAnimatedLine(BufferBuilder buf, Matrix4f mat,
                                               float ax, float ay, float az,
                                               float bx, float by, float bz,
                                               float camX, float camY, float camZ,
                                               float time) {
        // Splits the link into 24 straight pieces and emits one quad for each; piece i spans t =
        // i/24 to (i+1)/24.
        int segments = 24;

        // One perpendicular serves the whole line as the direction of the wobble.
        float[] perp = perpendicular(ax, ay, az, bx, by, bz);
        float hw = LINE_WIDTH * 0.5f;

        for (int i = 0; i < segments; i++) {
            float t0 = (float) i / segments;
            float t1 = (float) (i + 1) / segments;

            // Two full sine waves run along the line with an amplitude of 0.04 blocks; the phase
            // t·4π − 3·time makes crests travel from the device toward the speaker as time grows.
            float wave0 = (float) Math.sin(t0 * Math.PI * 4.0 - time * 3.0f) * 0.04f;
            float wave1 = (float) Math.sin(t1 * Math.PI * 4.0 - time * 3.0f) * 0.04f;

            float px0 = lerp(ax, bx, t0) + perp[0] * wave0;
            float py0 = lerp(ay, by, t0) + perp[1] * wave0;
            float pz0 = lerp(az, bz, t0) + perp[2] * wave0;

            float px1 = lerp(ax, bx, t1) + perp[0] * wave1;
            float py1 = lerp(ay, by, t1) + perp[1] * wave1;
            float pz1 = lerp(az, bz, t1) + perp[2] * wave1;

            // Each end of the piece gets its own camera-facing side vector, so the ribbon turns to
            // face the viewer along its length.
            float[] right0 = billboard(px0, py0, pz0, camX, camY, camZ, ax, ay, az, bx, by, bz, perp);
            float[] right1 = billboard(px1, py1, pz1, camX, camY, camZ, ax, ay, az, bx, by, bz, perp);

            // One wave of alpha runs along the line, mapped from sin's −1..1 range to 0.3..1.0;
            // for example, sin = 0 gives 0.3 + 0.7 × 0.5 = 0.65.
            float alphaPulse0 = LINE_ALPHA_MIN + (LINE_ALPHA_MAX - LINE_ALPHA_MIN) *
                    (0.5f + 0.5f * (float) Math.sin(t0 * Math.PI * 2.0 - time * 3.0f));
            float alphaPulse1 = LINE_ALPHA_MIN + (LINE_ALPHA_MAX - LINE_ALPHA_MIN) *
                    (0.5f + 0.5f * (float) Math.sin(t1 * Math.PI * 2.0 - time * 3.0f));

            // Colour at each end is interpolated by t, giving blue at the device and green at the
            // speaker.
            float r0 = lerp(LINE_START_R, LINE_END_R, t0);
            float g0 = lerp(LINE_START_G, LINE_END_G, t0);
            float b0 = lerp(LINE_START_B, LINE_END_B, t0);
            float r1 = lerp(LINE_START_R, LINE_END_R, t1);
            float g1 = lerp(LINE_START_G, LINE_END_G, t1);
            float b1 = lerp(LINE_START_B, LINE_END_B, t1);

            // Vertices go around the piece: start minus side, start plus side, end plus side, end
            // minus side.
            buf.m_252986_(mat, px0 - right0[0] * hw, py0 - right0[1] * hw, pz0 - right0[2] * hw)
                    .m_85950_(r0, g0, b0, alphaPulse0).m_5752_();
            buf.m_252986_(mat, px0 + right0[0] * hw, py0 + right0[1] * hw, pz0 + right0[2] * hw)
                    .m_85950_(r0, g0, b0, alphaPulse0).m_5752_();
            buf.m_252986_(mat, px1 + right1[0] * hw, py1 + right1[1] * hw, pz1 + right1[2] * hw)
                    .m_85950_(r1, g1, b1, alphaPulse1).m_5752_();
            buf.m_252986_(mat, px1 - right1[0] * hw, py1 - right1[1] * hw, pz1 - right1[2] * hw)
                    .m_85950_(r1, g1, b1, alphaPulse1).m_5752_();
        }
    }

    /**
     * Returns the unit vector perpendicular to both the line direction and the direction from
     * point p to the camera, so a ribbon widened along it faces the camera.
     */
    private static float[] billboard(float px, float py, float pz,
                                     float camX, float camY, float camZ,
                                     float ax, float ay, float az,
                                     float bx, float by, float bz,
                                     float[] perp) {
        float toCamX = camX - px, toCamY = camY - py, toCamZ = camZ - pz;
        float tcLen = (float) Math.sqrt(toCamX * toCamX + toCamY * toCamY + toCamZ * toCamZ);
        // Falls back to the fixed perpendicular when the point sits on the camera, the line has no
        // length, or the camera lies along the line, since the cross product would be near zero.
        if (tcLen < 0.001f) return perp;
        toCamX /= tcLen; toCamY /= tcLen; toCamZ /= tcLen;

        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float dLen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dLen < 0.001f) return perp;
        dx /= dLen; dy /= dLen; dz /= dLen;

        // Cross product of the direction to the camera with the line direction.
        float rx = toCamY * dz - toCamZ * dy;
        float ry = toCamZ * dx - toCamX * dz;
        float rz = toCamX * dy - toCamY * dx;
        float rLen = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (rLen < 0.001f) return perp;

        return new float[]{ rx / rLen, ry / rLen, rz / rLen };
    }

    // ── Wireframe cube ────────────────────────────────────────────────────────

    private static void drawCube(BufferBuilder buf, Matrix4f mat,
                                  float cx, float cy, float cz, float size,
                                  float time, boolean small) {
        // The half-extent pulses by ±15%; the speaker cube's 0.12 swings between 0.102 and 0.138.
        float s = size * (1.0f + 0.15f * (float) Math.sin(time * 4f));

        // The device cube turns at +1.5 radians per time unit and the speaker cube turns the other
        // way at 1.0.
        float rot = time * (small ? 1.5f : -1.0f);
        float cos = (float) Math.cos(rot), sin = (float) Math.sin(rot);

        float r = small ? CUBE_DEVICE_R  : CUBE_SPEAKER_R;
        float g = small ? CUBE_DEVICE_G  : CUBE_SPEAKER_G;
        float b = small ? CUBE_DEVICE_B  : CUBE_SPEAKER_B;
        float a = small ? CUBE_DEVICE_A  : CUBE_SPEAKER_A;

        // Corners 0–3 form the face at z = −s and corners 4–7 the face at z = +s, in the same
        // order.
        float[][] raw = {
                {-s,-s,-s}, { s,-s,-s}, { s, s,-s}, {-s, s,-s},
                {-s,-s, s}, { s,-s, s}, { s, s, s}, {-s, s, s}
        };
        float[][] v = new float[8][3];
        for (int i = 0; i < 8; i++) {
            // Rotates each corner about the vertical axis through the centre; y is only offset.
            v[i][0] = cx + raw[i][0] * cos - raw[i][2] * sin;
            v[i][1] = cy + raw[i][1];
            v[i][2] = cz + raw[i][0] * sin + raw[i][2] * cos;
        }

        // Twelve edges: two face loops, then four edges joining matching corners of the two faces.
        int[][] edges = {
                {0,1},{1,2},{2,3},{3,0},
                {4,5},{5,6},{6,7},{7,4},
                {0,4},{1,5},{2,6},{3,7}
        };
        for (int[] e : edges) {
            buf.m_252986_(mat, v[e[0]][0], v[e[0]][1], v[e[0]][2]).m_85950_(r, g, b, a).m_5752_();
            buf.m_252986_(mat, v[e[1]][0], v[e[1]][1], v[e[1]][2]).m_85950_(r, g, b, a).m_5752_();
        }
    }

    // ── Math helpers ──────────────────────────────────────────────────────────

    private static float[] perpendicular(float ax, float ay, float az, float bx, float by, float bz) {
        // Returns a unit vector at right angles to the line, from the cross product of an up
        // vector and the line's direction.
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length line falls back to straight up.
        if (len < 0.001f) return new float[]{0, 1, 0};
        dx /= len; dy /= len; dz /= len;

        // Switches to the X axis when the line is nearly vertical (|dy| ≥ 0.9), where crossing
        // with Y would give a near-zero vector.
        float[] up = Math.abs(dy) < 0.9f ? new float[]{0, 1, 0} : new float[]{1, 0, 0};
        // For a line along +X, d = (1,0,0) and up = (0,1,0) give (0,0,−1).
        float px = up[1] * dz - up[2] * dy;
        float py = up[2] * dx - up[0] * dz;
        float pz = up[0] * dy - up[1] * dx;
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        return new float[]{ px / pl, py / pl, pz / pl };
    }

    /**
     * Linear interpolation: t = 0 gives a, t = 1 gives b, and t = 0.5 gives their midpoint.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
