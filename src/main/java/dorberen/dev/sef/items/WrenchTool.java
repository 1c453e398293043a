/*
 * Two-mode wrench item whose mode and selected controller position live in the stack's tag, so
 * every method reads and writes them through that tag rather than through fields. In Editor mode
 * (0), using it on a blinder or speaker opens an editor screen on the client, while the server
 * sets or cycles the block's angle state. In Linker mode (1), the server links in two clicks:
 * first a device or mixer position is stored, then a click on a mixer links or unlinks it and
 * clears the selection. Speaker clicks keep the selection, so several speakers can be toggled in a
 * row. Sneak-using in air clears the selection, and holding the item raises block reach.
 */
package dorberen.dev.sef.items;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;

import dorberen.dev.sef.blocks.AudioMixerBlock;
import dorberen.dev.sef.blocks.BlinderBlock;
import dorberen.dev.sef.blocks.DevicePlayerBlock;
import dorberen.dev.sef.blocks.MultiModelSpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerLineArrayBlock;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.client.ClientHooks;
import dorberen.dev.sef.registry.RegisterKeybinds;

public class WrenchTool extends Item {

    /**
     * Adds epic rarity and the m_41487_(1) setting to the given properties before passing them to
     * Item.
     */
    public WrenchTool(Properties properties) {
        super(properties.m_41487_(1).m_41497_(Rarity.EPIC));
    }

    /**
     * A constant id keeps the reach modifier the same one on every call of getAttributeModifiers.
     */
    private static final UUID REACH_MODIFIER_UUID = UUID.fromString("A3A0B4B5-C2D1-4E5F-8A6B-1C2D3E4F5A6B");

    // Sets the Wrench Reach
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();

        // Starts from the parent's modifiers so they are kept, then adds the bonus only for the
        // main hand; for any other slot the result is just the parent's set.
        builder.putAll(super.getAttributeModifiers(slot, stack));

        if (slot == EquipmentSlot.MAINHAND) {
            // ADDITION adds 2.0 to the block reach attribute while the wrench is in the main hand;
            // for example, a reach of 5.0 becomes 7.0.
            builder.put(ForgeMod.BLOCK_REACH.get(), new AttributeModifier(
                    REACH_MODIFIER_UUID,
                    "Wrench reach bonus",
                    2.0, // Value to "Sum" to the Player Reach
                    AttributeModifier.Operation.ADDITION));
        }

        return builder.build();
    }

    /**
     * Mode is an int stored under "Mode": 0 is Editor and 1 is Linker. The tooltip sends any other
     * value to its default branch, and useOn treats it as neither mode.
     */
    public int getMode(ItemStack stack) {
        return stack.m_41784_().m_128451_("Mode");
    }

    private void setMode(ItemStack stack, int mode) {
        stack.m_41784_().m_128405_("Mode", mode);
    }

    /**
     * Maps 0 to 1 and every other value, including stray ones, to 0, so repeated toggles settle
     * into alternating 0 and 1.
     */
    public void toggleMode(ItemStack stack) {
        setMode(stack, getMode(stack) == 0 ? 1 : 0);
    }

    // --- Save Selected Controller ---
    private void setSelectedController(ItemStack stack, BlockPos pos) {
        // A null position removes the key instead of storing it; this is how sneak-use in air and
        // every finished mixer link clear the selection.
        CompoundTag tag = stack.m_41784_();
        if (pos == null) {
            tag.m_128473_("SelectedController");
        } else {
            tag.m_128365_("SelectedController", NbtUtils.m_129224_(pos));
        }
    }

    // --- Retrieve Selected Controller ---
    private BlockPos getSelectedController(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        // Returns null when the key is absent; every caller treats null as nothing selected.
        if (tag.m_128441_("SelectedController")) {
            return NbtUtils.m_129239_(tag.m_128469_("SelectedController"));
        }
        return null;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        
        // The first tooltip line always names the mode; the lines after it depend on which mode is
        // set.
        int mode = getMode(stack);
        String modeName = (mode == 0) ? "§aEditor" : "§bLinker";
        tooltip.add(Component.m_237113_("§7Mode: " + modeName));

        switch (mode) {
            case 0: // EDITOR
                tooltip.add(Component.m_237113_("§7-----------------------------------"));
                // This branch reads the client Minecraft instance and its key mappings, so the
                // shown key names follow whatever the player has bound.
                tooltip.add(Component.m_237113_("§7Press §e" + Minecraft.m_91087_().f_91066_.f_92090_.m_90863_().getString() + "§r + §e" + Minecraft.m_91087_().f_91066_.f_92095_.m_90863_().getString() + "§r§7 to adjust angle"));
                tooltip.add(Component.m_237113_("§7-----------------------------------"));
                tooltip.add(Component.m_237113_("§7Hold on the Block §e" + Minecraft.m_91087_().f_91066_.f_92095_.m_90863_().getString() + "§r§7 to open the editor."));
                tooltip.add(Component.m_237113_("§7-----------------------------------"));
                tooltip.add(Component.m_237113_("§7Press §e" + RegisterKeybinds.CHANGE_TOOL_MODE.m_90863_().getString() + "§r§7 to switch mode."));
                break;
                
            case 1: // LINKER
                tooltip.add(Component.m_237113_("§7-----------------------------------"));
                tooltip.add(Component.m_237113_("§7Right-Click §eDevice/Mixer§7 to Select."));
                tooltip.add(Component.m_237113_("§7Right-Click target §eMixer/Speaker§7 to Link/Unlink."));
                tooltip.add(Component.m_237113_("§7Sneak+Right-Click air to Clear."));
                tooltip.add(Component.m_237113_("§7-----------------------------------"));
                
                // The block's name is shown only when a level is given and a block entity still
                // exists at the stored position; otherwise, such as with no level or a removed
                // block, the raw coordinates are printed.
                BlockPos selected = getSelectedController(stack);
                if (selected != null) {
                    if (level != null && level.m_7702_(selected) != null) {
                        Block b = level.m_8055_(selected).m_60734_();
                        tooltip.add(Component.m_237113_("§7Selected: §b" + b.m_49954_().getString()));
                    } else {
                        tooltip.add(Component.m_237113_("§7Selected: §b" + selected.m_123344_()));
                    }
                } else {
                    tooltip.add(Component.m_237113_("§7Selected: §cNone §7(Select a Controller)"));
                }
                tooltip.add(Component.m_237113_("§7-----------------------------------"));
                break;

            default:
                tooltip.add(Component.m_237113_("-How is this possible?-"));
                break;
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Only a sneaking use in Linker mode is handled here. The selection is cleared and the
        // message and sound are produced on the server only, yet both sides return the same
        // m_19090_ holder; every other use returns m_19098_.
        if (getMode(stack) == 1 && player.m_6047_()) {
            if (!level.m_5776_()) {
                setSelectedController(stack, null);
                player.m_5661_(Component.m_237113_("§eSelection cleared."), true);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12209_.get(), SoundSource.PLAYERS, 0.5f, 0.5f);
            }
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // Without a player there is no one to message or check for crouching, so the use passes.
        if (player == null)
            return InteractionResult.PASS;

        ItemStack stack = context.m_43722_();
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        Block block = state.m_60734_();
        boolean isCrouching = player.m_6047_();
        int mode = getMode(stack);

        if (mode == 0) {
            // Blinders react only to a non-crouching use. The client opens the screen and the
            // server only plays a sound, so each side does its own half of the action.
            if (!isCrouching && block instanceof BlinderBlock) {
                if (level.m_5776_())
                    ClientHooks.openEditorScreen(level.m_7702_(pos));
                else
                    level.m_5594_(null, pos, SoundEvents.f_12491_, SoundSource.BLOCKS, 0.5F, 1.5F);
                return InteractionResult.SUCCESS;
            }
            // Speakers share one path. A non-crouching use opens the editor on the client and sets
            // a state on the server; a crouching use only matters for line arrays.
            if (block instanceof SpeakerBlock || block instanceof SpeakerLineArrayBlock || block instanceof MultiModelSpeakerBlock) {
                if (!isCrouching) {
                    if (level.m_5776_())
                        ClientHooks.openEditorScreen(level.m_7702_(pos));
                    else {
                        // The first matching instanceof test wins, so SpeakerLineArrayBlock is
                        // checked before SpeakerBlock. Line arrays get ANGLE 3, and the other two
                        // speaker kinds get STATE 1, each written with flag 3.
                        if (block instanceof SpeakerLineArrayBlock)
                            level.m_7731_(pos, state.m_61124_(SpeakerLineArrayBlock.ANGLE, 3), 3);
                        else if (block instanceof SpeakerBlock)
                            level.m_7731_(pos, state.m_61124_(SpeakerBlock.STATE, 1), 3);
                        else if (block instanceof MultiModelSpeakerBlock)
                            level.m_7731_(pos, state.m_61124_(MultiModelSpeakerBlock.STATE, 1), 3);
                        
                        level.m_5594_(null, pos, SoundEvents.f_12491_, SoundSource.BLOCKS, 0.6F, 1.5F);
                    }
                    return InteractionResult.SUCCESS;
                }
                // Crouching on a line array cycles ANGLE through (current + 1) % 3: 0 goes to 1, 2
                // goes back to 0, and the 3 set by a non-crouching use goes to 1. Crouching on
                // other speaker kinds, or any crouching use on the client, falls through to PASS.
                if (block instanceof SpeakerLineArrayBlock && !level.m_5776_()) {
                    int currentAngle = state.m_61143_(SpeakerLineArrayBlock.ANGLE);
                    int nextAngle = (currentAngle + 1) % 3;
                    level.m_7731_(pos, state.m_61124_(SpeakerLineArrayBlock.ANGLE, nextAngle), 3);
                    level.m_5594_(null, pos, SoundEvents.f_11745_, SoundSource.BLOCKS, 1.0F, 1.2F);
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.PASS;
        }

        if (mode == 1) {
            // All linking runs on the server; the client reports success without touching any link
            // or selection state.
            if (level.m_5776_())
                return InteractionResult.SUCCESS;

            BlockPos selectedPos = getSelectedController(stack);
            // selBe is null both when nothing is selected and when the stored position no longer
            // holds a block entity. The speaker branch below treats either case as no controller.
            BlockEntity selBe = (selectedPos != null) ? level.m_7702_(selectedPos) : null;

            // Device to mixer: clicking the mixer the device already feeds unlinks it; any other
            // mixer makes the device move over from its old one.
            if (block instanceof AudioMixerBlock && selBe instanceof DevicePlayerBE device) {
                BlockEntity targetBe = level.m_7702_(pos);
                if (targetBe instanceof AudioMixerBE mixer) {
                    if (device.getConnectedMixer() != null && device.getConnectedMixer().equals(pos)) {
                        device.setConnectedMixer(null);
                        mixer.removeDevice(selectedPos);
                        player.m_5661_(Component.m_237113_("§eDevice unlinked from Mixer."), true);
                        level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                    } else {
                        // The old mixer drops the device and the device's link is cleared before
                        // the new mixer is tried, so a failed attempt leaves the device linked to
                        // no mixer at all.
                        BlockPos oldMixerPos = device.getConnectedMixer();
                        if (oldMixerPos != null && level.m_7702_(oldMixerPos) instanceof AudioMixerBE oldMixer) {
                            oldMixer.removeDevice(selectedPos);
                        }
                        device.setConnectedMixer(null);

                        // If the mixer already has the device as an input, the && stops before
                        // toggleDevice and the link is simply restored. Otherwise toggleDevice
                        // must return true, and false is reported as no free channel.
                        if (!mixer.hasInput(selectedPos) && !mixer.toggleDevice(selectedPos)) {
                            player.m_5661_(Component.m_237113_("§cMixer has no free channels!"), true);
                            level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                        } else {
                            device.setConnectedMixer(pos);
                            player.m_5661_(Component.m_237113_("§aDevice linked to Mixer!"), true);
                            level.m_5594_(null, pos, SoundEvents.f_12216_.get(), SoundSource.BLOCKS, 0.5F, 2.0F);
                        }
                    }
                    // The selection is cleared after any result on a mixer, so the next click on a
                    // device or mixer selects it afresh.
                    setSelectedController(stack, null);
                    return InteractionResult.SUCCESS;
                }
            }

            // Mixer to mixer follows the device pattern, with two extra refusals: linking to
            // itself and linking where the target's outputs already reach the source.
            if (block instanceof AudioMixerBlock && selBe instanceof AudioMixerBE sourceMixer) {
                BlockEntity targetBe = level.m_7702_(pos);
                if (targetBe instanceof AudioMixerBE targetMixer) {

                    // Clicking the selected mixer itself is refused. The selection is still
                    // cleared, so this click cannot fall through and re-select the same mixer.
                    if (selectedPos.equals(pos)) {
                        player.m_5661_(Component.m_237113_("§cA Mixer cannot link to itself."), true);
                        level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                        setSelectedController(stack, null);
                        return InteractionResult.FAIL;
                    }

                    // A second click on the mixer the source already feeds undoes the link on both
                    // sides.
                    if (sourceMixer.getConnectedMixer() != null && sourceMixer.getConnectedMixer().equals(pos)) {
                        sourceMixer.setConnectedMixer(null);
                        targetMixer.removeDevice(selectedPos);
                        player.m_5661_(Component.m_237113_("§eMixer unlinked from Mixer."), true);
                        level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                        setSelectedController(stack, null);
                        return InteractionResult.SUCCESS;
                    }

                    // The target is asked whether its outputs already reach the source; if so, the
                    // link is refused, since adding it would let audio flow in a loop.
                    if (targetMixer.hasOutputPathTo(selectedPos)) {
                        player.m_5661_(Component.m_237113_("§cMixer link would create a loop."), true);
                        level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                        setSelectedController(stack, null);
                        return InteractionResult.FAIL;
                    }

                    // As with devices, the source leaves its old mixer and its link is cleared
                    // before the target is tried, so a refused link leaves the source unlinked.
                    BlockPos oldMixerPos = sourceMixer.getConnectedMixer();
                    if (oldMixerPos != null && level.m_7702_(oldMixerPos) instanceof AudioMixerBE oldMixer) {
                        oldMixer.removeDevice(selectedPos);
                    }
                    sourceMixer.setConnectedMixer(null);

                    if (!targetMixer.hasInput(selectedPos) && !targetMixer.toggleDevice(selectedPos)) {
                        player.m_5661_(Component.m_237113_("§cTarget Mixer has no free channels!"), true);
                        level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                    } else {
                        sourceMixer.setConnectedMixer(pos);
                        player.m_5661_(Component.m_237113_("§aMixer linked to Mixer!"), true);
                        level.m_5594_(null, pos, SoundEvents.f_12216_.get(), SoundSource.BLOCKS, 0.5F, 2.0F);
                    }
                    setSelectedController(stack, null);
                    return InteractionResult.SUCCESS;
                }
            }

            // Reached by any click on a device block, or by a mixer click not handled above, such
            // as one made with nothing selected. The clicked position replaces any earlier
            // selection.
            if (block instanceof DevicePlayerBlock || block instanceof AudioMixerBlock) {
                setSelectedController(stack, pos);
                String type = (block instanceof DevicePlayerBlock) ? "Device" : "Mixer";
                player.m_5661_(Component.m_237113_("§a" + type + " Selected: §f" + pos.m_123344_()), true);
                level.m_5594_(null, pos, SoundEvents.f_11871_, SoundSource.PLAYERS, 0.5F, 1.0F);
                return InteractionResult.SUCCESS;
            }

            if (block instanceof SpeakerBlock || block instanceof SpeakerLineArrayBlock || block instanceof MultiModelSpeakerBlock) {
                
                // Also fails when a position is stored but its block entity is gone, since selBe
                // is then null; in that case the stored selection is kept.
                if (selBe == null) {
                    player.m_5661_(Component.m_237113_("§cNo Controller selected! Right click a Device or Mixer first."), true);
                    return InteractionResult.FAIL;
                }

                BlockEntity speakerBe = level.m_7702_(pos);
                
                if (selBe instanceof DevicePlayerBE musicPlayer) {
                    if (speakerBe instanceof SpeakerBE speaker) {
                        BlockPos currentController = speaker.getController();
                        if (currentController != null && !currentController.equals(selectedPos)) {
                            // A link is stale when the old controller no longer lists this speaker
                            boolean isGhost = false;
                            // A live device or mixer that still lists this speaker blocks the new
                            // link. If neither kind is at the old position, the link counts as
                            // stale only when level.m_46749_ holds for it; otherwise it is kept
                            // and the use fails.
                            BlockEntity ccBe = level.m_7702_(currentController);
                            
                            if (ccBe instanceof DevicePlayerBE oldDevice) {
                                if (!oldDevice.getOwnSpeakers().contains(pos)) isGhost = true;
                            } else if (ccBe instanceof AudioMixerBE oldMixer) {
                                if (!oldMixer.getConnectedSpeakers().contains(pos)) isGhost = true;
                            } else if (level.m_46749_(currentController)) {
                                isGhost = true;
                            }

                            if (!isGhost) {
                                player.m_5661_(Component.m_237113_("§cSpeaker is already linked to another Controller!"), true);
                                level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                                return InteractionResult.FAIL;
                            } else {
                                // Clearing the stale controller lets the toggle below run as it
                                // would for a free speaker.
                                speaker.setController(null); 
                            }
                        }
                    }

                    // toggleSpeaker reports whether pos was added, and the speaker's controller is
                    // set to the device or cleared to match. A speaker block without a SpeakerBE
                    // is toggled in the device's list with no back-link.
                    boolean added = musicPlayer.toggleSpeaker(pos);
                    if (speakerBe instanceof SpeakerBE speaker) speaker.setController(added ? selectedPos : null);

                    if (added) {
                        // The total is read after the toggle, so it already counts the speaker
                        // just added or removed.
                        player.m_5661_(Component.m_237113_("§aSpeaker linked to Device! §7(Total: " + musicPlayer.getOwnSpeakers().size() + ")"), true);
                        level.m_5594_(null, pos, SoundEvents.f_12216_.get(), SoundSource.BLOCKS, 0.5F, 2.0F);
                    } else {
                        player.m_5661_(Component.m_237113_("§eSpeaker unlinked from Device. §7(Total: " + musicPlayer.getOwnSpeakers().size() + ")"), true);
                        level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                    }
                    return InteractionResult.SUCCESS;
                }
                
                else if (selBe instanceof AudioMixerBE mixer) {
                    // The same stale-link check and toggle as the device branch, applied to the
                    // mixer's own speaker list.
                    if (speakerBe instanceof SpeakerBE speaker) {
                        BlockPos currentController = speaker.getController();
                        if (currentController != null && !currentController.equals(selectedPos)) {
                            boolean isGhost = false;
                            BlockEntity ccBe = level.m_7702_(currentController);
                            
                            if (ccBe instanceof DevicePlayerBE oldDevice) {
                                if (!oldDevice.getOwnSpeakers().contains(pos)) isGhost = true;
                            } else if (ccBe instanceof AudioMixerBE oldMixer) {
                                if (!oldMixer.getConnectedSpeakers().contains(pos)) isGhost = true;
                            } else if (level.m_46749_(currentController)) {
                                isGhost = true;
                            }

                            if (!isGhost) {
                                player.m_5661_(Component.m_237113_("§cSpeaker is already linked to another Controller!"), true);
                                level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                                return InteractionResult.FAIL;
                            } else {
                                speaker.setController(null);
                            }
                        }
                    }

                    // The speaker's controller becomes the mixer's position when added and null
                    // when removed, mirroring the device branch.
                    boolean added = mixer.toggleSpeaker(pos);
                    if (speakerBe instanceof SpeakerBE speaker) speaker.setController(added ? selectedPos : null);

                    if (added) {
                        player.m_5661_(Component.m_237113_("§aSpeaker linked to Mixer! §7(Total: " + mixer.getConnectedSpeakers().size() + ")"), true);
                        level.m_5594_(null, pos, SoundEvents.f_12216_.get(), SoundSource.BLOCKS, 0.5F, 2.0F);
                    } else {
                        player.m_5661_(Component.m_237113_("§eSpeaker unlinked from Mixer. §7(Total: " + mixer.getConnectedSpeakers().size() + ")"), true);
                        level.m_5594_(null, pos, SoundEvents.f_12209_.get(), SoundSource.BLOCKS, 0.5F, 0.5F);
                    }
                    return InteractionResult.SUCCESS;
                }
                else {
                    // A selected block entity that is neither a device nor a mixer cannot drive
                    // speakers, so the selection is cleared here.
                    player.m_5661_(Component.m_237113_("§cSelected block at " + selectedPos.m_123344_() + " is no longer valid."), true);
                    setSelectedController(stack, null);
                    return InteractionResult.FAIL;
                }
            }
        }
        // Reached on the server in Linker mode when the clicked block matches no branch, and for
        // mode values other than 0 and 1.
        return InteractionResult.SUCCESS;
    }

}
