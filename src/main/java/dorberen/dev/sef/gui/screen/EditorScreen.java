/*
 * An editing panel for a speaker or blinder block entity that slides in from the right edge,
 * offers sliders for rotations, offsets and snap steps, and sends every value change to the server
 * as an update packet. The constructor copies the entity's current values into local fields;
 * slider callbacks, resets, paste and the transform toggle change those fields and call
 * sendUpdates, which builds one packet from all of them. m_7856_ rebuilds all widgets from the
 * fields, so actions that change values outside a slider re-run it to refresh what is shown.
 * Rendering shifts the widgets by the remaining slide distance and a smoothed scroll offset, mouse
 * events inside the panel add the scroll offset to y, and a static clipboard carries values
 * between screens.
 */
package dorberen.dev.sef.gui.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import dorberen.dev.sef.blocks.entities.lights.BlinderBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.gui.widget.CustomSlider;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.network.UpdateBlinderPacket;
import dorberen.dev.sef.network.UpdateSpeakerPacket;
import dorberen.dev.sef.utils.GenericUtils;

/**
 * Generic editor screen for blocks with rotational and offset properties.
 * Supports SpeakerBE and BlinderBE.
 */
public class EditorScreen extends Screen {
	private static final int BG_PANEL = GenericUtils.intColor(150, 24, 26, 30);
	private static final int BORDER_MAIN = GenericUtils.intColor(255, 60, 65, 75);
	private static final int ACCENT_TOP = GenericUtils.intColor(255, 88, 166, 255);

	private static final int TITLE_COLOR = 0x58A6FF;
	private static final int TEXT_WHITE = 0xE6EDF3;
	private static final int SECTION_DIVIDER = GenericUtils.intColor(255, 48, 54, 61);

	/**
	 * Kept as Object so either entity type fits; each use checks the type with instanceof, and any
	 * other type yields no packet and a null position.
	 */
	private final Object blockEntity;
	/**
	 * When true, yaw and roll are locked, the offset controls are left out, and only pitch is
	 * sent.
	 */
	private final boolean isBlinder;

	// Editing state
	private float yaw, pitch, roll;
	private double offX, offY, offZ;
	private boolean localTransform;

	// Snapping
	private float snapAngle = 0;
	/**
	 * Zero means no snapping; both steps are only ever set from the tables below.
	 */
	private double snapOffset = 0;

	/**
	 * Index 0 of each table is 0 and means off; the snap sliders run over table indices, not step
	 * values.
	 */
	private static final float[] ANGLE_SNAPS = {0, 1, 5, 15, 22.5f, 45, 90};
	private static final double[] OFFSET_SNAPS = {0, 0.0625, 0.125, 0.25, 0.5, 1.0};

	/**
	 * Holds the same widgets passed to m_142416_ so m_88315_ can draw them itself inside the
	 * translated, clipped area.
	 */
	private final List<Renderable> elements = new ArrayList<>();
	/**
	 * Left edge of the panel as drawn, eased toward its resting position each frame.
	 */
	private float panelAnimX;
	/**
	 * Only the first build starts the panel off-screen; later rebuilds place it at rest so a
	 * refresh does not replay the slide.
	 */
	private boolean firstOpen = true;
	private final int panelW = 200;
	private float titleAlpha = 0;

	// Scrolling state
	private float scrollOffset = 0, targetScrollOffset = 0, maxScrollOffset = 0;

	// Clipboard
	private static class ClipboardData {
		float yaw, pitch, roll;
		double offX, offY, offZ;
		boolean localTransform;
		/**
		 * A blinder copy holds only a real pitch, so pasting it into a speaker takes only pitch.
		 */
		boolean isBlinderData;

		ClipboardData(float yaw, float pitch, float roll, double offX, double offY, double offZ, boolean localTransform, boolean isBlinder) {
			this.yaw = yaw; this.pitch = pitch; this.roll = roll;
			this.offX = offX; this.offY = offY; this.offZ = offZ;
			this.localTransform = localTransform;
			this.isBlinderData = isBlinder;
		}
	}
	/**
	 * Static, so a copy survives closing the screen and can be pasted into another block's editor.
	 */
	private static ClipboardData clipboard = null;

	public EditorScreen(Object be) {
		super(Component.m_237113_("Block Editor"));
		this.blockEntity = be;
		this.isBlinder = be instanceof BlinderBE;

		if (be instanceof SpeakerBE s) {
			yaw = s.getYaw(); pitch = s.getPitch(); roll = s.getRoll();
			offX = s.getOffset().f_82479_; offY = s.getOffset().f_82480_; offZ = s.getOffset().f_82481_;
			localTransform = s.isLocalTransform();
		} else if (be instanceof BlinderBE b) {
			pitch = b.getPitch();
		}
	}

	private float snapAngle(float v) {
		// Rounds to the nearest multiple of the step; a step under 0.1, which in the table is only
		// 0, leaves the value as is. E.g. step 15: 37 / 15 = 2.47 rounds to 2, giving 30.
		return snapAngle < 0.1f ? v : Math.round(v / snapAngle) * snapAngle;
	}

	private double snapOffset(double v) {
		// E.g. step 0.0625: 0.1 / 0.0625 = 1.6 rounds to 2, giving 0.125.
		return snapOffset < 0.01 ? v : Math.round(v / snapOffset) * snapOffset;
	}

	private int angleSnapIndex() {
		// Exact comparison holds because snapAngle only takes values from this table; anything
		// else falls back to index 0, off.
		for (int i = 0; i < ANGLE_SNAPS.length; i++) if (ANGLE_SNAPS[i] == snapAngle) return i;
		return 0;
	}

	private int offsetSnapIndex() {
		for (int i = 0; i < OFFSET_SNAPS.length; i++) if (OFFSET_SNAPS[i] == snapOffset) return i;
		return 0;
	}

	private void sendUpdates() {
		if (blockEntity instanceof SpeakerBE s) {
			// Sends the full state, so each packet overwrites all of the speaker's editable values
			// at once.
			PacketHandler.INSTANCE.sendToServer(new UpdateSpeakerPacket(s.m_58899_(), yaw, pitch, roll, new Vec3(offX, offY, offZ), localTransform));
		} else if (blockEntity instanceof BlinderBE b) {
			PacketHandler.INSTANCE.sendToServer(new UpdateBlinderPacket(b.m_58899_(), pitch));
		}
	}

	private void onCopy() {
		clipboard = new ClipboardData(yaw, pitch, roll, offX, offY, offZ, localTransform, isBlinder);
		m_7856_(); // Refresh the Paste button
	}

	private void onPaste() {
		if (clipboard == null) return;
		// If either side is a blinder only pitch transfers; the full set is copied only from
		// speaker to speaker.
		if (isBlinder) {
			pitch = clipboard.pitch;
		} else if (!clipboard.isBlinderData) {
			yaw = clipboard.yaw; pitch = clipboard.pitch; roll = clipboard.roll;
			offX = clipboard.offX; offY = clipboard.offY; offZ = clipboard.offZ;
			localTransform = clipboard.localTransform;
		} else {
			pitch = clipboard.pitch;
		}
		sendUpdates();
		m_7856_(); // Refresh sliders
	}

	@Override
	protected void m_7856_() {
		super.m_7856_();

		// Remove widgets from a previous init before rebuilding
		m_169413_();
		// Cleared with the widgets, or m_88315_ would keep drawing sliders from the previous
		// build.
		elements.clear();

		// x is 10 pixels inside the panel's resting left edge, f_96543_ - panelW, and widgets are
		// 20 narrower than the panel; y grows with each row, so its final value is the content
		// height.
		int x = f_96543_ - panelW + 10, w = panelW - 20, y = 35;
		boolean lockOffsets = isBlinder;

		addSlider(x, y, w, "§bYaw", yaw, -180, 180, lockOffsets, v -> yaw = snapAngle(v.floatValue()), v -> String.format("%.1f°", snapAngle(v.floatValue())));
		y += 25;
		addSlider(x, y, w, "§bPitch", pitch, -180, 180, false, v -> pitch = snapAngle(v.floatValue()), v -> String.format("%.1f°", snapAngle(v.floatValue())));
		y += 25;
		addSlider(x, y, w, "§bRoll", roll, -180, 180, lockOffsets, v -> roll = snapAngle(v.floatValue()), v -> String.format("%.1f°", snapAngle(v.floatValue())));
		y += 25;

		elements.add(m_142416_(Button.m_253074_(Component.m_237113_("Reset Rotations"), b -> onResetRotations()).m_252987_(x, y, w, 20).m_253136_()));
		y += 28;

		if (!isBlinder) {
			y += 5;
			String[] axes = {"X", "Y", "Z"};
			String[] colors = {"§c", "§a", "§9"};
			for (int i = 0; i < 3; i++) {
				double val = (i == 0) ? offX : (i == 1) ? offY : offZ;
				// Copied into an effectively final local so each lambda knows which axis it
				// writes.
				int idx = i;
				addSlider(x, y, w, colors[i] + "Offset " + axes[i], val, -1.5, 1.5, false, v -> {
					if (idx == 0) offX = snapOffset(v); else if (idx == 1) offY = snapOffset(v); else offZ = snapOffset(v);
					sendUpdates();
				}, v -> String.format("%.3fm", snapOffset(v)));
				y += 25;
			}
			elements.add(m_142416_(Button.m_253074_(Component.m_237113_("Reset Offsets"), b -> onResetOffsets()).m_252987_(x, y, w, 20).m_253136_()));
			y += 28;
		}

		y += 5;
		// Two buttons with a 5-pixel gap: w = 180 gives halfW = 87.
		int halfW = (w - 5) / 2;
		elements.add(m_142416_(Button.m_253074_(Component.m_237113_("§a✓ Copy"), b -> onCopy()).m_252987_(x, y, halfW, 20).m_253136_()));
		// The label reflects the clipboard at build time, which is why onCopy rebuilds.
		elements.add(m_142416_(Button.m_253074_(Component.m_237113_(clipboard == null ? "§7✗ Paste" : "§e⚡ Paste"), b -> onPaste()).m_252987_(x + halfW + 5, y, halfW, 20).m_253136_()));
		y += 28;

		y += 5;
		// The slider value is an index into ANGLE_SNAPS, e.g. index 3 gives 15°; it starts at the
		// current step's index.
		addSlider(x, y, w, "§6Snap Angle", angleSnapIndex(), 0, ANGLE_SNAPS.length - 1, false, v -> snapAngle = ANGLE_SNAPS[v.intValue()], v -> (ANGLE_SNAPS[v.intValue()] == 0) ? "Off" : ANGLE_SNAPS[v.intValue()] + "°");
		y += 25;

		if (!isBlinder) {
			// Shows the step as a fraction: 0.0625 gives 1/16, 0.25 gives 1/4.
			addSlider(x, y, w, "§6Snap Offset", offsetSnapIndex(), 0, OFFSET_SNAPS.length - 1, false, v -> snapOffset = OFFSET_SNAPS[v.intValue()], v -> (OFFSET_SNAPS[v.intValue()] == 0) ? "Off" : String.format("1/%d", (int)(1.0 / OFFSET_SNAPS[v.intValue()])));
			y += 25;

			Component buttonText = Component.m_237113_("Transform: ").m_7220_(localTransform ? Component.m_237113_("Local").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD) : Component.m_237113_("Global").m_130944_(ChatFormatting.GREEN, ChatFormatting.BOLD));
			elements.add(m_142416_(Button.m_253074_(buttonText, b -> {
				// The new mode is sent before the rebuild relabels the button.
				localTransform = !localTransform;
				sendUpdates();
				m_7856_(); // Re-init to update button text
			}).m_252987_(x, y, w, 20).m_253136_()));
			y += 20;
		}

		// Only content taller than the area below y = 35 can scroll, by the excess: y = 400 with
		// f_96544_ = 300 gives 400 - 265 = 135.
		maxScrollOffset = Math.max(0, y - (f_96544_ - 35));
		// Clamps both values so a rebuild that shortens the content cannot leave the view past its
		// end.
		targetScrollOffset = Math.min(targetScrollOffset, maxScrollOffset);
		scrollOffset = Math.min(scrollOffset, maxScrollOffset);
		panelAnimX = firstOpen ? f_96543_ : f_96543_ - panelW;
		firstOpen = false;
	}

	private void addSlider(int x, int y, int w, String label, double init, double min, double max, boolean locked, Consumer<Double> onChange, Function<Double, String> text) {
		// Locked sliders get a grey label, a no-op callback and "N/A" as value text; unlocked ones
		// run onChange and then send the whole state, so every slider change reaches the server.
		CustomSlider s = new CustomSlider(x, y, w, 20, locked ? "§7" + label + " (Locked)" : label, (float)init, (float)min, (float)max, locked ? v -> {} : v -> { onChange.accept(v); sendUpdates(); }, locked ? v -> "§7N/A" : text);
		s.setLocked(locked);
		elements.add(m_142416_(s));
	}

	@Override
	public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
		float targetX = f_96543_ - panelW;
		// Moves 6% of the remaining distance each frame, so the slide slows as it nears rest.
		panelAnimX += (targetX - panelAnimX) * 0.06f;

		scrollOffset += (targetScrollOffset - scrollOffset) * 0.15f;
		// Snaps when within 0.1 so the easing settles instead of approaching forever.
		if (Math.abs(targetScrollOffset - scrollOffset) < 0.1f) scrollOffset = targetScrollOffset;

		g.m_280509_((int)panelAnimX, 0, (int)(panelAnimX + panelW), f_96544_, BG_PANEL);
		g.m_280637_((int)panelAnimX - 1, -1, panelW + 1, f_96544_ + 2, BORDER_MAIN);

		titleAlpha = Math.min(1f, titleAlpha + 0.05f);
		// Alpha goes in the top byte of the ARGB colour; titleAlpha reaches 1 after 20 frames.
		int titleColor = ((int)(titleAlpha * 255) << 24) | TITLE_COLOR;
		g.m_280137_(f_96547_, isBlinder ? "§lBlinder Editor" : "§lSpeaker Editor", (int)(panelAnimX + panelW / 2), 12, titleColor);
		g.m_280509_((int)panelAnimX + 10, 27, (int)panelAnimX + panelW - 10, 28, SECTION_DIVIDER);

		g.m_280168_().m_85836_();
		// Clips to the panel below the divider so scrolled widgets do not draw over the title.
		g.m_280588_((int)panelAnimX, 30, (int)(panelAnimX + panelW), f_96544_);
		// Widgets are laid out at the resting panel position; this shifts them by how far the
		// panel still is from rest and up by the scroll offset.
		g.m_280168_().m_252880_(panelAnimX - (f_96543_ - panelW), -scrollOffset, 0.0f);
		// The mouse position is shifted the opposite way so hover states line up with the moved
		// widgets.
		elements.forEach(e -> e.m_88315_(g, mx - (int)(panelAnimX - (f_96543_ - panelW)), (int)(my + scrollOffset), pt));
		g.m_280618_();
		g.m_280168_().m_85849_();

		if (maxScrollOffset > 0) {
			// Height is the visible share of the content, at least 20; e.g. visible 265 and max
			// scroll 135 give 265 * 265 / 400 ≈ 175.
			int barHeight = Math.max(20, (int)((f_96544_ - 35) * ((f_96544_ - 35f) / (maxScrollOffset + f_96544_ - 35f))));
			// Travels the free track in proportion to scrollOffset / maxScrollOffset.
			int barY = 30 + (int)((f_96544_ - 35 - barHeight) * (scrollOffset / maxScrollOffset));
			g.m_280509_((int)panelAnimX + panelW - 5, barY, (int)panelAnimX + panelW - 2, barY + barHeight, GenericUtils.intColor(150, 88, 166, 255));
		}
	}

	/**
	 * Tests against the panel's resting left edge.
	 */
	private boolean isInPanel(double mouseX) { return mouseX >= f_96543_ - panelW; }

	@Override
	public boolean m_6375_(double mx, double my, int button) {
		// Adding the scroll offset maps the click onto the widgets' unscrolled layout positions.
		if (isInPanel(mx)) return super.m_6375_(mx, my + scrollOffset, button);
		return super.m_6375_(mx, my, button);
	}

	@Override
	public boolean m_6348_(double mx, double my, int button) {
		if (isInPanel(mx)) return super.m_6348_(mx, my + scrollOffset, button);
		return super.m_6348_(mx, my, button);
	}

	@Override
	public boolean m_7979_(double mx, double my, int button, double deltaX, double deltaY) {
		if (isInPanel(mx)) return super.m_7979_(mx, my + scrollOffset, button, deltaX, deltaY);
		return super.m_7979_(mx, my, button, deltaX, deltaY);
	}

	@Override
	public boolean m_6050_(double mx, double my, double delta) {
		if (isInPanel(mx) && maxScrollOffset > 0) {
			// A positive delta lowers the target by 15 pixels per unit, clamped to
			// 0..maxScrollOffset; the drawn offset then eases toward it in m_88315_.
			targetScrollOffset = Math.max(0, Math.min(maxScrollOffset, targetScrollOffset - (float)delta * 15f));
			return true;
		}
		return super.m_6050_(mx, my, delta);
	}

	private void onResetRotations() {
		yaw = pitch = roll = 0;
		sendUpdates();
		m_7856_(); // Refresh sliders
	}

	private void onResetOffsets() {
		offX = offY = offZ = 0;
		sendUpdates();
		m_7856_(); // Refresh sliders
	}

	public BlockPos getBlockPos() {
		if (blockEntity instanceof SpeakerBE s) return s.m_58899_();
		if (blockEntity instanceof BlinderBE b) return b.m_58899_();
		// Null for any other entity type.
		return null;
	}

	@Override public void m_7379_() { Minecraft.m_91087_().m_91152_(null); }
	@Override public boolean m_7043_() { return false; }
}
