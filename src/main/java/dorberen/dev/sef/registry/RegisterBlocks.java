/*
 * Declares every block of the mod and the block entity types that attach to them, all through
 * Forge deferred registers under the "sef" namespace. Each block goes into one of nine block
 * registers, chosen by the helper method used for it. Every helper except the direct SEF_PARTS
 * calls also queues a BlockItem of the same name in RegisterItems.SEF_ITEMS. Block entity type
 * suppliers run later, when Forge registers block entity types. They either scan one block
 * register's entries, filtered by class, or read a single block field. register attaches all of
 * these registers to an event bus; until they receive Forge's registration event, no
 * RegistryObject here has anything to return.
 */
package dorberen.dev.sef.registry;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.blocks.AudioMixerBlock;
import dorberen.dev.sef.blocks.BlinderBlock;
import dorberen.dev.sef.blocks.Custom3x1x3Floor;
import dorberen.dev.sef.blocks.Custom3x1x3Sust;
import dorberen.dev.sef.blocks.CustomStairBlock;
import dorberen.dev.sef.blocks.DevicePlayerBlock;
import dorberen.dev.sef.blocks.FlameThrower;
import dorberen.dev.sef.blocks.FogMachine;
import dorberen.dev.sef.blocks.MultiDirStructBlock;
import dorberen.dev.sef.blocks.MultiModelSpeakerBlock;
import dorberen.dev.sef.blocks.PanelBlock;
import dorberen.dev.sef.blocks.RackBlock;
import dorberen.dev.sef.blocks.RoadCaseBlock;
import dorberen.dev.sef.blocks.SeatBlock;
import dorberen.dev.sef.blocks.SparkThrower;
import dorberen.dev.sef.blocks.SpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerBumpBlock;
import dorberen.dev.sef.blocks.SpeakerLineArrayBlock;
import dorberen.dev.sef.blocks.StructBarrierBlock;
import dorberen.dev.sef.blocks.StructBlock;
import dorberen.dev.sef.blocks.StructDirBlock;
import dorberen.dev.sef.blocks.StructureRoof;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.blocks.entities.lights.BlinderBE;
import dorberen.dev.sef.blocks.entities.machines.FlameThrowerBE;
import dorberen.dev.sef.blocks.entities.machines.FogMachineBE;
import dorberen.dev.sef.blocks.entities.machines.SparkThrowerBE;
import dorberen.dev.sef.blocks.entities.other.RackBE;
import dorberen.dev.sef.blocks.entities.other.RoadCaseBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBumpBE;
import dorberen.dev.sef.blocks.parts.LightSource;
import dorberen.dev.sef.blocks.parts.StructurePartBlock;
import dorberen.dev.sef.blocks.types.SpeakerModelVariant;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.utils.VoxelUtils;

/**
 * Holds only static state, and loading the class runs every field initializer in declaration
 * order, which is what queues all the entries. The block registers have to stay declared above the
 * first field that calls a register helper. Otherwise that helper would read a register field that
 * is still null during class initialisation.
 */
public class RegisterBlocks {

    /**
     * All nine block registers target ForgeRegistries.BLOCKS with the same namespace, so their
     * entries end up side by side in one block registry; a name reused in two of them would
     * collide there. Splitting them lets each block entity supplier below scan a narrow group
     * instead of every block, and lets register count them per group.
     */
    public static final DeferredRegister<Block> SEF_SPEAKERS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");
    /**
     * Filled by registerDevices with two block classes, DevicePlayerBlock and AudioMixerBlock,
     * which MUSIC_PLAYER_BE and AUDIO_MIXER_BE split between them with opposite filters.
     */
    public static final DeferredRegister<Block> SEF_DEVICES = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");
    /**
     * Only ROAD_CASE is registered here. ROAD_CASE_1 goes through registerBlock, so ROAD_CASE_BE
     * never sees it.
     */
    public static final DeferredRegister<Block> SEF_CONTAINERS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");
    public static final DeferredRegister<Block> SEF_BUMPS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");
    public static final DeferredRegister<Block> SEF_LIGHTS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");
    /**
     * Filled by registerMachines. No supplier scans it, because the three machine block entity
     * types read their block fields directly.
     */
    public static final DeferredRegister<Block> SEF_MAHCINES = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");
    /**
     * Catch-all register used by registerBlock for structures, decoration, seats and the
     * display-only desks. No block entity supplier in this class reads it, so none of its blocks
     * is bound to a type declared here.
     */
    public static final DeferredRegister<Block> SEF_BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");
    /**
     * Filled directly by COLLISION_PART and LIGHT_SOURCE instead of through a helper, so these two
     * blocks get no BlockItem from this class.
     */
    public static final DeferredRegister<Block> SEF_PARTS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");
    public static final DeferredRegister<Block> SEF_RACKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "sef");

    // BE Type Registry
    public static final DeferredRegister<BlockEntityType<?>> SEF_BE = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "sef");

    // Block Entity Registration for Speakers
    public static final RegistryObject<BlockEntityType<SpeakerBE>> SPEAKER_BE = SEF_BE.register("speaker", () -> {
        // This stream calls get on each entry, which only works because Forge registers blocks
        // before block entity types and this supplier runs at that later point. The filter keeps
        // the three speaker classes. Any other class added to SEF_SPEAKERS would be registered as
        // a block but left out of this type.
        Block[] blocks = SEF_SPEAKERS.getEntries().stream()
                .map(RegistryObject::get)
                .filter(block -> block instanceof SpeakerBlock || block instanceof SpeakerLineArrayBlock || block instanceof MultiModelSpeakerBlock)
                .toArray(Block[]::new);
        // The array from the stream is the set of blocks this type is valid for. The type is built
        // from the SpeakerBE constructor reference and that array, and null is passed to the final
        // builder call, as in every type in this class.
        return BlockEntityType.Builder.m_155273_(SpeakerBE::new, blocks).m_58966_(null);
    });

    // Block Entity Registration for DJ stuff
    public static final RegistryObject<BlockEntityType<DevicePlayerBE>> MUSIC_PLAYER_BE = SEF_BE.register("device", () -> {
        // SEF_DEVICES holds both device classes. This filter takes only the DevicePlayerBlock
        // entries, laptop and tioneer_cdj_3000, and leaves the AudioMixerBlock entries to
        // AUDIO_MIXER_BE.
        Block[] blocks = SEF_DEVICES.getEntries().stream()
                .map(RegistryObject::get)
                .filter(block -> block instanceof DevicePlayerBlock)
                .toArray(Block[]::new);
        // If the filter ever matches nothing, the array is empty and the type is still returned,
        // just without any block to sit in.
        return BlockEntityType.Builder.m_155273_(DevicePlayerBE::new, blocks).m_58966_(null);
    });
    public static final RegistryObject<BlockEntityType<AudioMixerBE>> AUDIO_MIXER_BE = SEF_BE.register("mixer_desk", () -> {
        // A second pass over the same SEF_DEVICES entries, this time keeping the six
        // AudioMixerBlock desks and mixers. Because the two filters test different classes, each
        // device block is bound to one of the two device types.
        Block[] blocks = SEF_DEVICES.getEntries().stream()
                .map(RegistryObject::get)
                .filter(block -> block instanceof AudioMixerBlock)
                .toArray(Block[]::new);
        return BlockEntityType.Builder.m_155273_(AudioMixerBE::new, blocks).m_58966_(null);
    });

    // Block Entity Registration for Speaker Bumps
    public static final RegistryObject<BlockEntityType<SpeakerBumpBE>> BUMPS_BE = SEF_BE.register("speaker_bump", () -> {
        // All sixteen entries in SEF_BUMPS are SpeakerBumpBlock, so this filter passes every block
        // in the register.
        Block[] blocks = SEF_BUMPS.getEntries().stream()
                .map(RegistryObject::get)
                .filter(block -> block instanceof SpeakerBumpBlock)
                .toArray(Block[]::new);
        return BlockEntityType.Builder.m_155273_(SpeakerBumpBE::new, blocks).m_58966_(null);
    });

    // Block Entity Registration for Lights
    public static final RegistryObject<BlockEntityType<BlinderBE>> LIGHTS_BE = SEF_BE.register("light", () -> {
        // SEF_LIGHTS holds only the three BlinderBlock entries, so this type covers blinder_2,
        // blinder_4 and blinder_8. Its id "light" is also the block id of LIGHT_SOURCE; one is a
        // block entity type id and the other a block id, so they sit in different registries.
        Block[] blocks = SEF_LIGHTS.getEntries().stream()
                .map(RegistryObject::get)
                .filter(block -> block instanceof BlinderBlock)
                .toArray(Block[]::new);
        return BlockEntityType.Builder.m_155273_(BlinderBE::new, blocks).m_58966_(null);
    });

    // Block Entity Registration for Racks and Containers
    public static final RegistryObject<BlockEntityType<RackBE>> RACKS_BE = SEF_BE.register("rack", () -> {
        // SEF_RACKS is filled only by registerRack, which RACK alone uses.
        Block[] blocks = SEF_RACKS.getEntries().stream()
                .map(RegistryObject::get)
                .filter(block -> block instanceof RackBlock)
                .toArray(Block[]::new);
        // Each rack block entity is sized from its block: the factory casts the value
        // state.m_60734_() returns to RackBlock and passes its getSlots result to RackBE. For
        // example, RACK is built as RackBlock(5), so it yields a RackBE given 5. The cast holds
        // because the array handed to the builder contains only RackBlock instances.
        return BlockEntityType.Builder.m_155273_((pos, state) -> new RackBE(pos, state, ((RackBlock) state.m_60734_()).getSlots()), blocks).m_58966_(null);
    });
    public static final RegistryObject<BlockEntityType<RoadCaseBE>> ROAD_CASE_BE = SEF_BE.register("road_case", () -> {
        // Scans SEF_CONTAINERS, which only ROAD_CASE fills. ROAD_CASE_1 is a StructDirBlock in
        // SEF_BLOCKS and is never part of this type.
        Block[] blocks = SEF_CONTAINERS.getEntries().stream()
                .map(RegistryObject::get)
                .filter(block -> block instanceof RoadCaseBlock)
                .toArray(Block[]::new);
        // Uses a plain constructor reference, unlike RACKS_BE, so every road case block entity is
        // built the same way whatever block it sits in.
        return BlockEntityType.Builder.m_155273_(RoadCaseBE::new, blocks).m_58966_(null);
    });

    public static final RegistryObject<Block> COLLISION_PART = SEF_PARTS.register("collision_part", () -> {
        // Registered straight into SEF_PARTS without a helper, so no BlockItem named
        // collision_part is queued here.
        return new StructurePartBlock();
    });

    public static final RegistryObject<Block> LIGHT_SOURCE = SEF_PARTS.register("light", () -> {
        // Shares the id "light" with LIGHTS_BE, which is allowed because one is a block id and the
        // other a block entity type id. Like COLLISION_PART, it gets no BlockItem from this class.
        return new LightSource();
    });

    /*
        =========================================================
        SPEAKERS
     */
    public static final RegistryObject<Block> T_ACOUSTICS_K1 = registerSpeaker("t_acoustics_k_1", () -> {
        // Each speaker goes through registerSpeaker, so it lands in SEF_SPEAKERS, gains a
        // same-named BlockItem and is bound to SPEAKER_BE. The supplier runs only when Forge
        // creates the block, so the block and its VoxelUtils argument are built then, not when the
        // class loads.
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(-13, 0, 0, 29, 16, 16));
    });
    public static final RegistryObject<Block> T_ACOUSTICS_K2 = registerSpeaker("t_acoustics_k_2", () -> {
        // Same VoxelUtils arguments as t_acoustics_k_1, but each supplier builds its own instance,
        // so the two blocks share no object.
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(-13, 0, 0, 29, 16, 16));
    });
    public static final RegistryObject<Block> T_ACOUSTICS_K3 = registerSpeaker("t_acoustics_k_3", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(-11, 0, 0, 27, 16, 16));
    });
    public static final RegistryObject<Block> T_ACOUSTICS_KARA2 = registerSpeaker("t_acoustics_kara_2", () -> {
        // Built through the SpeakerLineArrayBlock constructor that takes only the speaker type,
        // with no VoxelUtils passed.
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> T_ACOUSTICS_ARCS2 = registerSpeaker("t_acoustics_arcs_2", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(0, 0, 0, 16, 24, 16));
    });
    public static final RegistryObject<Block> T_ACOUSTICS_DVDOSH = registerSpeaker("t_acoustics_dvdosh", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> T_ACOUSTICS_DVSUB = registerSpeaker("t_acoustics_dvsub", () -> {
        // SpeakerBlock and SpeakerLineArrayBlock both pass SPEAKER_BE's filter, so moving a
        // speaker between these two classes keeps its block entity.
        return new SpeakerBlock(SpeakerType.SUB);
    });
    public static final RegistryObject<Block> T_ACOUSTICS_A15_ORZ = registerSpeaker("t_acoustics_a15_focus", () -> {
        // The field name and the registry id differ here and in the next entry. The id string is
        // what the block and its BlockItem are registered under, so the field name never reaches
        // the registry.
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> T_ACOUSTICS_A15_VER = registerSpeaker("t_acoustics_a15_focus_oriz", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> T_ACOUSTICS_KS21 = registerSpeaker("t_acoustics_ks_21", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });
    public static final RegistryObject<Block> T_ACOUSTICS_KS28 = registerSpeaker("t_acoustics_ks_28", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-15, 0, -2.5, 31, 16, 18.5));
    });
    public static final RegistryObject<Block> T_ACOUSTICS_K1SB = registerSpeaker("t_acoustics_k1_sb", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-13, 0, 0, 29, 16, 16));
    });
    public static final RegistryObject<Block> T_ACOUSTICS_KUDO = registerSpeaker("t_acoustics_kudo", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(-11, 0, 0, 27, 16, 22));
    });
    public static final RegistryObject<Block> T_ACOUSTICS_SB18 = registerSpeaker("t_acoustics_sb_18", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });
    public static final RegistryObject<Block> T_ACOUSTICS_VDOSH = registerSpeaker("t_acoustics_vdosc", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(-14, 0, -0.5, 30, 16, 16.5));
    });
    public static final RegistryObject<Block> T_ACOUSTICS_X15HIQ = registerSpeaker("t_acoustics_x15_hiq", () -> {
        return new SpeakerBlock(SpeakerType.MID, new VoxelUtils(0, 0, 0, 16, 8, 16));
    });

    public static final RegistryObject<Block> TZ_AUDIO_BLKLINE_H3PLUS = registerSpeaker("blackline_h3plus", () -> {
        return new SpeakerBlock(SpeakerType.MID, new VoxelUtils(0, 0, 0, 16, 32, 22));
    });
    public static final RegistryObject<Block> TZ_AUDIO_BLKLINE_S218 = registerSpeaker("blackline_s218", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-8.5, 0, -2.5, 24.5, 16, 19));
    });
    public static final RegistryObject<Block> TZ_AUDIO_BLKLINE_S218_UP = registerSpeaker("blackline_s218_up", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(0, 0, -2.5, 16, 32, 19));
    });
public static final RegistryObject<Block> TZ_AUDIO_W8L = registerSpeaker("w8l", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(-14, 0, -4, 30, 16, 22));
    });
    public static final RegistryObject<Block> TZ_AUDIO_W8LM = registerSpeaker("w8lm", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TZ_AUDIO_WMX_SUB = registerSpeaker("wmx_sub", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });

    public static final RegistryObject<Block> TEXO_STM_B112 = registerSpeaker("texo_stm_b112", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TEXO_STMM_46 = registerSpeaker("texo_stm_m46", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TEXO_RS18 = registerSpeaker("texo_rs18", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-13, 0, 0, 29, 16, 19));
    });
    public static final RegistryObject<Block> TEXO_STM118 = registerSpeaker("texo_stm_118", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });

    public static final RegistryObject<Block> FUNKT_TWO_EVO7EH = registerSpeaker("funktion_two_evo7eh", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> FUNKT_TWO_EVO7EH_BLACK = registerSpeaker("funktion_two_evo7eh_black", () -> {
        // Each _black entry repeats the constructor arguments of the entry above it, so changing
        // one of a pair leaves the other as it was.
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> FUNKT_TWO_RES4E = registerSpeaker("funktion_two_res_4e", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> FUNKT_TWO_RES4E_BLACK = registerSpeaker("funktion_two_res_4e_black", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> FUNKT_TWO_F221 = registerSpeaker("funktion_two_f221", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-16, 0, 0, 32, 16, 25));
    });
    public static final RegistryObject<Block> FUNKT_TWO_F221_BLACK = registerSpeaker("funktion_two_f221_black", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-16, 0, 0, 32, 16, 25));
    });
    public static final RegistryObject<Block> FUNKT_TWO_F121 = registerSpeaker("funktion_two_f121", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-3.9, 0, 0, 19.85, 16, 25));
    });
    public static final RegistryObject<Block> FUNKT_TWO_F121_BLACK = registerSpeaker("funktion_two_f121_black", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-3.9, 0, 0, 19.85, 16, 25));
    });

    public static final RegistryObject<Block> NEXUS_6 = registerSpeaker("nexus_6", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> NEXUS_Q = registerSpeaker("nexus_q", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });
    public static final RegistryObject<Block> NEXUS_XL = registerSpeaker("nexus_xl", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });

    public static final RegistryObject<Block> TAW_ANYA = registerSpeaker("taw_anya", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TAW_OTTO = registerSpeaker("taw_otto_subwoofer", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });
    public static final RegistryObject<Block> TAW_KF_850 = registerSpeaker("taw_kf_850ef", () -> {
        return new SpeakerBlock(SpeakerType.MID, new VoxelUtils(-1.5, 0, 0, 17.75, 32, 28));
    });
    public static final RegistryObject<Block> TAW_SB_850 = registerSpeaker("taw_sb_850ef", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-1.5, 0, 0, 17.75, 32, 23));
    });
    public static final RegistryObject<Block> TAW_SB1000ZR = registerSpeaker("taw_sb1000zr", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-4, 0, 0, 20, 16, 32));
    });

    public static final RegistryObject<Block> TET_GLS_12 = registerSpeaker("tet_gls_12", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(-16, 0, 0, 32, 16, 18));
    });
    public static final RegistryObject<Block> TET_GLSL_SUB = registerSpeaker("tet_glsl_sub", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-16, 0, 0, 32, 16, 29));
    });
    public static final RegistryObject<Block> TET_J_12 = registerSpeaker("tet_j12", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID, new VoxelUtils(-7, 0, 0, 23, 16, 16));
    });
    public static final RegistryObject<Block> TET_J_SUB = registerSpeaker("tet_j_sub", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-7, 0, 0, 23, 16, 26));
    });
    public static final RegistryObject<Block> TET_Q_SUB = registerSpeaker("tet_q_sub", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });
    public static final RegistryObject<Block> TET_Q1 = registerSpeaker("tet_q1", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TET_Q7= registerSpeaker("tet_q7", () -> {
        return new SpeakerBlock(SpeakerType.MID, new VoxelUtils(4, 0, 2, 12, 16.5, 14));
    });
    public static final RegistryObject<Block> TET_Q7_SUPPORTED = registerSpeaker("tet_q7_with_rig", () -> {
        // MultiModelSpeakerBlock is the third class SPEAKER_BE's filter accepts, so both rig
        // entries get a SpeakerBE. The SpeakerModelVariant constant is the only argument that
        // separates this entry from tet_q7_with_rig_hang.
        return new MultiModelSpeakerBlock(SpeakerType.MID, SpeakerModelVariant.TET_Q7_WITH_RIG);
    });
    public static final RegistryObject<Block> TET_Q7_SUPPORTED_HANG = registerSpeaker("tet_q7_with_rig_hang", () -> {
        return new MultiModelSpeakerBlock(SpeakerType.MID, SpeakerModelVariant.TET_Q7_WITH_RIG_HANG);
    });

    public static final RegistryObject<Block> TIAMAHA_DXR10 = registerSpeaker("tiamaha_dxr10", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TIAMAHA_DXR12 = registerSpeaker("tiamaha_dxr12", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });

    public static final RegistryObject<Block> TK_AUDIO_PROJ_SUB = registerSpeaker("tk_audio_projector_sub", () -> {
        return new SpeakerBlock(SpeakerType.SUB);
    });
    public static final RegistryObject<Block> TK_AUDIO_PROJ_TOP = registerSpeaker("tk_audio_projector_top", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TK_AUDIO_L5LTS = registerSpeaker("tk_audio_l5lts", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TK_AUDIO_LSUB4000 = registerSpeaker("tk_audio_sub_4000", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-4.5, 0, -3, 20.5, 16, 19));
    });

    public static final RegistryObject<Block> TTF_HDL_6 = registerSpeaker("ttf_hdl_6", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> TTF_8006_AS_SUB = registerSpeaker("ttf_sub_8006_as", () -> {
        return new SpeakerBlock(SpeakerType.SUB,new VoxelUtils(-4.5, 0, -0.5, 20.5, 16, 16.5));
    });
    public static final RegistryObject<Block> TTF_9006_AS_SUB = registerSpeaker("ttf_sub_9006_as", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-13, 0, -3, 29, 16, 19));
    });

    public static final RegistryObject<Block> TYNACORD_ALPHA_X1 = registerSpeaker("tynacord_alphax1", () -> {
        return new SpeakerBlock(SpeakerType.MID, new VoxelUtils(0, 0, 0, 16, 32, 16));
    });

    public static final RegistryObject<Block> LAYER_SOUND_PANTER = registerSpeaker("layer_sound_panter", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> LAYER_SOUND_LEOPARD = registerSpeaker("layer_sound_leopard", () -> {
        return new SpeakerLineArrayBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> LAYER_SOUND_MSL4 = registerSpeaker("layer_sound_msl_4", () -> {
        return new SpeakerBlock(SpeakerType.MID);
    });
    public static final RegistryObject<Block> LAYER_SOUND_2100LFC = registerSpeaker("layer_sound_2100lfc", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-5.5, 0, -1, 21.5, 16, 17));
    });
    public static final RegistryObject<Block> LAYER_SOUND_1100LFC = registerSpeaker("layer_sound_1100lfc", () -> {
        return new SpeakerBlock(SpeakerType.SUB, new VoxelUtils(-13, 0, -3, 29, 16, 19));
    });
    /*
        ===============================================================
        LIGHTS
     */
    public static final RegistryObject<Block> BLINDER_2_LEDS = registerLight("blinder_2", () -> {
        // BlinderBlock receives 16 here, and 32 and 47 in the next two entries; the number is
        // passed through unchanged. All three blinders share LIGHTS_BE.
        return new BlinderBlock(16);
    });

    public static final RegistryObject<Block> BLINDER_4_LEDS = registerLight("blinder_4", () -> {
        return new BlinderBlock(32);
    });

    public static final RegistryObject<Block> BLINDER_8_LEDS = registerLight("blinder_8", () -> {
        return new BlinderBlock(47);
    });

    /*
        ================================================================
        Machines
     */

    public static final RegistryObject<Block> FLAME_THROWER = registerMachines("flame_thrower", () -> {
        // registerMachines puts the block in SEF_MAHCINES with a BlockItem. Its block entity type
        // is bound further down by reading this field, not by scanning the register.
        return new FlameThrower();
    });
    public static final RegistryObject<Block> SPARK_THROWER = registerMachines("spark_thrower", () -> {
        return new SparkThrower();
    });
    public static final RegistryObject<Block> FOG_MACHINE = registerMachines("fog_machine", () -> {
        return new FogMachine();
    });

    public static final RegistryObject<BlockEntityType<FlameThrowerBE>> FLAME_MACHINE_BE = SEF_BE.register("flame_thrower", () -> {
        // Binds FlameThrowerBE to the single block held by FLAME_THROWER. The get call sits inside
        // the supplier, so it runs after blocks exist. The field is read when the supplier runs,
        // not when this line is initialised, so declaration order is not what makes it work.
        return BlockEntityType.Builder.m_155273_(FlameThrowerBE::new, FLAME_THROWER.get()).m_58966_(null);
    });
    public static final RegistryObject<BlockEntityType<SparkThrowerBE>> SPARK_MACHINE_BE = SEF_BE.register("spark_thrower", () -> {
        return BlockEntityType.Builder.m_155273_(SparkThrowerBE::new, SPARK_THROWER.get()).m_58966_(null);
    });
    public static final RegistryObject<BlockEntityType<FogMachineBE>> FOG_MACHINE_BE = SEF_BE.register("fog_machine", () -> {
        return BlockEntityType.Builder.m_155273_(FogMachineBE::new, FOG_MACHINE.get()).m_58966_(null);
    });

    /*
        ================================================================
        Device / control
     */

    public static final RegistryObject<Block> MUSIC_PLAYER = registerDevices("laptop", () -> {
        // Registered through registerDevices into SEF_DEVICES, and as a DevicePlayerBlock it is
        // picked up by MUSIC_PLAYER_BE, whose id is "device".
        return new DevicePlayerBlock(new VoxelUtils(3,0,1,13,8,9));
    });

    public static final RegistryObject<Block> TIONEER_CDJ_3000 = registerDevices("tioneer_cdj_3000", () -> {
        return new DevicePlayerBlock(new VoxelUtils(0,0,0,16,7,16));
    });

    public static final RegistryObject<Block> TIONEER_DJ_A94 = registerDevices("tioneer_dj_a94", () -> {
        // AudioMixerBlock takes a VoxelUtils and an int. The int is 4 here, then 8, 8, 12, 6 and 4
        // for the entries below. Every one of these is bound to AUDIO_MIXER_BE through its
        // SEF_DEVICES filter.
        return new AudioMixerBlock(new VoxelUtils(0,0,0,16,7,16), 4);
    });

    public static final RegistryObject<Block> DESK_C3500 = registerDevices("desk_c3500", () -> {
        return new AudioMixerBlock(new VoxelUtils(-9,0,0,25,6,16),8);
    });
    public static final RegistryObject<Block> DESK_CL5 = registerDevices("desk_cl5", () -> {
        return new AudioMixerBlock(new VoxelUtils(-16,0,-3,32,8,22),8);
    });
    public static final RegistryObject<Block> DESK_SD_5 = registerDevices("desk_sd_5", () -> {
        return new AudioMixerBlock(new VoxelUtils(-16,0,0,32,8,21),12);
    });
    public static final RegistryObject<Block> MIXER_DM3 = registerDevices("mixer_dm3", () -> {
        return new AudioMixerBlock(new VoxelUtils(0,0,0,16,7,16),6);
    });
    public static final RegistryObject<Block> MIXER_ME_500 = registerDevices("mixer_me_500", () -> {
        return new AudioMixerBlock(new VoxelUtils(3,0,3,13,5,10),4);
    });

    /*
        ================================================================
        Desktop items / display
     */

    public static final RegistryObject<Block> DESK_GRAND_TA2 = registerBlock("desk_grand_ta2", () -> {
        // Goes through registerBlock into SEF_BLOCKS, not registerDevices, so neither device block
        // entity type scans it. It is a StructDirBlock not bound to any type declared here, and
        // the same holds for desk_quick_q_10 and tioneer_djs1000.
        return new StructDirBlock(new VoxelUtils(-7,0,0,22,6,16));
    });

    public static final RegistryObject<Block> DESK_QUICK_Q_10 = registerBlock("desk_quick_q_10", () -> {
        return new StructDirBlock(new VoxelUtils(0,0,0,16,7,16));
    });

    public static final RegistryObject<Block> TIONEER_DJS_1000 = registerBlock("tioneer_djs1000", () -> {
        return new StructDirBlock(new VoxelUtils(0,0,0,16,7,16));
    });

    /*
        ================================================================
        Bumps
     */

    public static final RegistryObject<Block> K1_BUMP = registerBump("k1_bump", () -> {
        // Every bump is a SpeakerBumpBlock built with no arguments, so in this class bumps differ
        // only by registry id. All of them share BUMPS_BE.
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> K2_BUMP = registerBump("k2_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> K3_BUMP = registerBump("k3_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> DV_BUMP = registerBump("dv_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> M_BUMP = registerBump("m_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> KUDO_BUMP = registerBump("kudo_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> FL_B_HDL_20_18 = registerBump("fl_b_hdl_20_18", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> GSL_BUMP = registerBump("gsl_bump", () -> {
        return new SpeakerBumpBlock();
    });

    public static final RegistryObject<Block> Q_BUMP = registerBump("q_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> W8L_BUMP = registerBump("w8l_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> W8LM_BUMP = registerBump("w8lm_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> ANYA_BUMP = registerBump("anya_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> STM_BUMP = registerBump("stm_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> MG_PANTER_BUMP = registerBump("mg_panter_bump", () -> {
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> MG_110LFC_BUMP = registerBump("mg_1100lfc_bump", () -> {
        // The registry id here is mg_1100lfc_bump, which is what the block and its item are known
        // by, whatever the field is called.
        return new SpeakerBumpBlock();
    });
    public static final RegistryObject<Block> MG_LEOPARD_BUMP = registerBump("mg_leopard_bump", () -> {
        return new SpeakerBumpBlock();
    });
    /*
        ================================================================
        Structures
     */

    public static final RegistryObject<Block> QUAD_TRUSS_PILLAR = registerBlock("quad_truss_pillar", () -> {
        // Built with no argument here. The _small variants pass a VoxelUtils, and the black
        // entries repeat the same constructor calls as their uncoloured counterparts.
        return new MultiDirStructBlock();
    });
    public static final RegistryObject<Block> QUAD_TRUSS_PILLAR_SMALL = registerBlock("quad_truss_pillar_small", () -> {
        return new MultiDirStructBlock(new VoxelUtils(3,0,3,13,16,13));
    });
    public static final RegistryObject<Block> QUAD_TRUSS_JOINT = registerBlock("quad_truss_joint", () -> {
        // StructBlock with no VoxelUtils; entries that need other dimensions pass one, as
        // base_small_truss_structure and stage_table_small do.
        return new StructBlock();
    });
    public static final RegistryObject<Block> QUAD_TRUSS_PILLAR_BLACK = registerBlock("quad_truss_pillar_black", () -> {
        return new MultiDirStructBlock();
    });
    public static final RegistryObject<Block> QUAD_TRUSS_PILLAR_SMALL_BLACK = registerBlock("quad_truss_pillar_small_black", () -> {
        return new MultiDirStructBlock(new VoxelUtils(3,0,3,13,16,13));
    });
    public static final RegistryObject<Block> QUAD_TRUSS_JOINT_BLACK = registerBlock("quad_truss_joint_black", () -> {
        return new StructBlock();
    });

    public static final RegistryObject<Block> BASE_TRUSS_STRUCTURE = registerBlock("base_truss_structure", () -> {
        return new StructBlock();
    });
    public static final RegistryObject<Block> BASE_TRUSS_STRUCTURE_SMALL = registerBlock("base_small_truss_structure", () -> {
        return new StructBlock(new VoxelUtils(3,0,3,13,16,13));
    });
    public static final RegistryObject<Block> BASE_TRUSS_STRUCTURE_BLACK = registerBlock("base_truss_structure_black", () -> {
        return new StructBlock();
    });
    public static final RegistryObject<Block> BASE_TRUSS_STRUCTURE_SMALL_BLACK = registerBlock("base_small_truss_structure_black", () -> {
        return new StructBlock(new VoxelUtils(3,0,3,13,16,13));
    });

    public static final RegistryObject<Block> STAGE_STAIRS = registerBlock("stage_stairs", () -> {
        return new CustomStairBlock();
    });

    public static final RegistryObject<Block> STAGE_TABLE = registerBlock("stage_table", () -> {
        return new StructBlock();
    });
    public static final RegistryObject<Block> STAGE_TABLE_SMALL = registerBlock("stage_table_small", () -> {
        return new StructBlock(new VoxelUtils(0,0,0,16,6,16));
    });
    public static final RegistryObject<Block> STAGE_3x3_FLOOR = registerBlock("stage_floor", () -> {
        // Custom3x1x3Floor and Custom3x1x3Sust take no arguments. They are ordinary SEF_BLOCKS
        // entries and get a BlockItem like the rest.
        return new Custom3x1x3Floor();
    });
    public static final RegistryObject<Block> STAGE_3x3_SUSTAIN = registerBlock("stage_sustain", () -> {
        return new Custom3x1x3Sust();
    });
    public static final RegistryObject<Block> STAGE_BARRIER = registerBlock("stage_barrier", () -> {
        return new StructBarrierBlock();
    });

    public static final RegistryObject<Block> STAGE_ROOF = registerBlock("stage_roof", () -> {
        // All four roof entries build a plain StructureRoof, so only their registry ids tell them
        // apart in this class.
        return new StructureRoof();
    });
    public static final RegistryObject<Block> STAGE_ROOF_COVERED = registerBlock("stage_roof_cover", () -> {
        return new StructureRoof();
    });
    public static final RegistryObject<Block> STAGE_ROOF_TOP= registerBlock("stage_roof_top", () -> {
        return new StructureRoof();
    });
    public static final RegistryObject<Block> STAGE_ROOF_TOP_COVERED= registerBlock("stage_roof_top_cover", () -> {
        return new StructureRoof();
    });

    public static final RegistryObject<Block> COVER_PANEL = registerBlock("cover_panel", () -> {
        return new PanelBlock();
    });

    /*
        ================================================================
        Metal structures
     */

    public static final RegistryObject<Block> HANGING_TRUSS_ADAPTER= registerBlock("hanging_truss_adapter", () -> {
        return new StructDirBlock(new VoxelUtils(0,0,0,16,5,16));
    });
    public static final RegistryObject<Block> HANGING_TRUSS_ADAPTER_SMALL= registerBlock("hanging_truss_adapter_small", () -> {
        return new StructDirBlock(new VoxelUtils(0,-3,0,16,2,16));
    });
    public static final RegistryObject<Block> POLE_STAND_BASE= registerBlock("pole_stand_base", () -> {
        return new StructDirBlock(new VoxelUtils(6.25,0,6.25,9.75,16,9.75));
    });
    public static final RegistryObject<Block> POLE_STAND= registerBlock("pole_stand", () -> {
        return new StructDirBlock(new VoxelUtils(6.25,0,6.25,9.75,16,9.75));
    });

    public static final RegistryObject<Block> POLE_TRUSS_SUPPORT= registerBlock("pole_truss_support", () -> {
        // StructDirBlock with no VoxelUtils, the same constructor chain_hoist uses. The other
        // metal entries here pass explicit dimensions.
        return new StructDirBlock();
    });
    /*
        ================================================================
        Customs
     */
    public static final RegistryObject<Block> ROAD_CASE_1= registerBlock("road_case_1", () -> {
        // Despite its name, this is a StructDirBlock in SEF_BLOCKS, not a RoadCaseBlock, so
        // ROAD_CASE_BE does not attach to it.
        return new StructDirBlock(new VoxelUtils(-6, 2.25, 1, 22, 16.25, 15));
    });

    public static final RegistryObject<Block> ROAD_CASE = registerContainer("road_case", () -> {
        // registerContainer is used only here, so SEF_CONTAINERS holds this single block and
        // ROAD_CASE_BE is bound to it alone.
        return new RoadCaseBlock();
    });

    /*
        ================================================================
        Racks
     */
    public static final RegistryObject<Block> RACK = registerRack("rack", () -> {
        // The 5 passed here is what RACKS_BE's factory reads back through getSlots for every rack
        // block entity placed in this block.
        return new RackBlock(5);
    });

    /*
        ================================================================
        Accessories and Decoration
     */

    public static final RegistryObject<Block> CHAIN= registerBlock("chain", () -> {
        // Uses MultiDirStructBlock with an explicit VoxelUtils, like the small truss pillars,
        // while chain_hoist below uses StructDirBlock with none.
        return new MultiDirStructBlock(new VoxelUtils(6.5,0,6.5,9.5,16,9.5));
    });
    public static final RegistryObject<Block> CHAIN_HOIST= registerBlock("chain_hoist", () -> {
        return new StructDirBlock();
    });

    /*
        ================================================================
        Seat Registration
     */

    static final float seatMountOff = 0.15f;
    // Colored Theatre seats
    public static final RegistryObject<Block> THEATRE_SEAT_AQUA = registerBlock("theatre_seat_aqua", () -> {
        // seatMountOff is a static final float with a constant initializer, so its value is fixed
        // before any seat supplier runs. All sixteen theatre seats receive the same 0.15f, and
        // changing the constant changes what every seat receives.
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_BLUE = registerBlock("theatre_seat_blue", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_BROWN = registerBlock("theatre_seat_brown", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_CYAN = registerBlock("theatre_seat_cyan", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_GRAY = registerBlock("theatre_seat_gray", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_GREEN = registerBlock("theatre_seat_green", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_LIGHT_GRAY = registerBlock("theatre_seat_light_gray", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_LIME = registerBlock("theatre_seat_lime", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_MAGENTA = registerBlock("theatre_seat_magenta", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_ORANGE = registerBlock("theatre_seat_orange", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_PINK = registerBlock("theatre_seat_pink", () -> {
        return new SeatBlock(seatMountOff);
    });

    public static final RegistryObject<Block> THEATRE_SEAT_PURPLE = registerBlock("theatre_seat_purple", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_RED = registerBlock("theatre_seat_red", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_BLACK = registerBlock("theatre_seat_black", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_WHITE = registerBlock("theatre_seat_white", () -> {
        return new SeatBlock(seatMountOff);
    });
    public static final RegistryObject<Block> THEATRE_SEAT_YELLOW = registerBlock("theatre_seat_yellow", () -> {
        return new SeatBlock(seatMountOff);
    });
    /*
        ================================================================
        Register Managers
     */
    private static <T extends Block> RegistryObject<T> registerSpeaker(String name, Supplier<T> block) {
        // register the new block
        RegistryObject<T> toReturn = SEF_SPEAKERS.register(name, block);
        // also notify the item Registry to add a blockItem
        itemRegistryObject(name, toReturn);
        // Returns the block's RegistryObject and drops the item's. Callers keep only the block
        // handle, while the item stays registered in RegisterItems.SEF_ITEMS.
        return toReturn;
    }

    /**
     * Same pattern as registerSpeaker, but for SEF_DEVICES: store the block supplier, queue a
     * same-named BlockItem and return the block handle. The supplier is stored, not called, so no
     * block exists when this returns.
     */
    private static <T extends Block> RegistryObject<T> registerDevices(String name, Supplier<T> pBlock) {
        RegistryObject<T> toReturn = SEF_DEVICES.register(name, pBlock);
        itemRegistryObject(name, toReturn);
        return toReturn;
    }
    /**
     * This and the helpers below differ from registerDevices only in the target register. Which
     * helper an entry uses decides which block entity supplier, if any, can find it.
     */
    private static <T extends Block> RegistryObject<T> registerLight(String name, Supplier<T> pBlock) {
        RegistryObject<T> toReturn = SEF_LIGHTS.register(name, pBlock);
        itemRegistryObject(name, toReturn);
        return toReturn;
    }

    /**
     * Blocks sent here are not scanned by any supplier, so each machine needs its own block entity
     * field that reads the block directly.
     */
    private static <T extends Block> RegistryObject<T> registerMachines(String name, Supplier<T> pBlock) {
        RegistryObject<T> toReturn = SEF_MAHCINES.register(name, pBlock);
        itemRegistryObject(name, toReturn);
        return toReturn;
    }
    private static <T extends Block> RegistryObject<T> registerBump(String name, Supplier<T> pBlock) {
        RegistryObject<T> toReturn = SEF_BUMPS.register(name, pBlock);
        itemRegistryObject(name, toReturn);
        return toReturn;
    }
    /**
     * The most widely used helper. Entries it registers get a BlockItem but are not bound to any
     * block entity type in this class.
     */
    private static <T extends Block> RegistryObject<T> registerBlock(String name, Supplier<T> pBlock) {
        RegistryObject<T> toReturn = SEF_BLOCKS.register(name, pBlock);
        itemRegistryObject(name, toReturn);
        return toReturn;
    }
    /**
     * Only RACK uses this helper, and RACKS_BE scans SEF_RACKS, so every RackBlock meant to have a
     * RackBE has to come through here.
     */
    private static <T extends Block> RegistryObject<T> registerRack(String name, Supplier<T> pBlock) {
        RegistryObject<T> toReturn = SEF_RACKS.register(name, pBlock);
        itemRegistryObject(name, toReturn);
        return toReturn;
    }
    /**
     * Entries that should be bound to ROAD_CASE_BE must come through here, since that supplier
     * scans only SEF_CONTAINERS.
     */
    private static <T extends Block> RegistryObject<T> registerContainer(String name, Supplier<T> pBlock) {
        RegistryObject<T> toReturn = SEF_CONTAINERS.register(name, pBlock);
        itemRegistryObject(name, toReturn);
        return toReturn;
    }

    private static <T extends Block> RegistryObject<Item> itemRegistryObject(String name, RegistryObject<T> block) {
        // The block is read through block.get() inside the supplier, which runs when Forge
        // registers items, after blocks. Calling get directly here during class loading would have
        // no block to return yet. Each item gets a fresh default Item.Properties, so no item
        // setting differs between blocks from this class.
        return RegisterItems.SEF_ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties()));
    }
    /*
        ================================================================
        Register Listener
     */
    public static void register(IEventBus eventBus) {
        // Attaches each register to the bus, and each one creates its entries when Forge fires
        // registration for its registry type. Calling this static method first triggers class
        // initialisation, so every field above has already queued its entries by now.
        SEF_SPEAKERS.register(eventBus);
        SEF_DEVICES.register(eventBus);
        SEF_BUMPS.register(eventBus);
        SEF_LIGHTS.register(eventBus);
        SEF_CONTAINERS.register(eventBus);
        SEF_BLOCKS.register(eventBus);
        SEF_MAHCINES.register(eventBus);
        SEF_PARTS.register(eventBus);
        SEF_RACKS.register(eventBus);
        // SEF_BE is attached like the rest. Its suppliers read the block registers' entries, which
        // already resolve by the time block entity types are registered.
        SEF_BE.register(eventBus);

        // getEntries returns the queued entries, so this total is known right after the attach
        // calls even though no block has been created yet. Each of the nine block registers
        // appears once in the sum, which includes the two SEF_PARTS blocks that have no BlockItem.
        int totalBlocks = SEF_SPEAKERS.getEntries().size()
                + SEF_DEVICES.getEntries().size()
                + SEF_BUMPS.getEntries().size()
                + SEF_LIGHTS.getEntries().size()
                + SEF_CONTAINERS.getEntries().size()
                + SEF_BLOCKS.getEntries().size()
                + SEF_MAHCINES.getEntries().size()
                + SEF_PARTS.getEntries().size()
                + SEF_RACKS.getEntries().size();
        // With the entries shown here, the block entity count logged is ten: seven types built by
        // scanning a register and three bound to a single machine block.
        SEFMain.LOGGER.info("[sef]: Loaded -> " + totalBlocks + " Blocks, " +
                SEF_BE.getEntries().size() + " Block Entities.");
    }

}
