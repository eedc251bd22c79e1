// Stand-in for Ultima Ratio (not served): the mod and what it registers here: the GF300 radar (with its block entity),
// the ground control station, the VSR-700 drone and the SAMP/T NG (a vehicle carrying a radar).
package com.nokosse.ultimaratio;

import com.nokosse.ultimaratio.block.Gf300Block;
import com.nokosse.ultimaratio.block.GroundControlStationBlock;
import com.nokosse.ultimaratio.block.entity.Gf300BlockEntity;
import com.nokosse.ultimaratio.entity.SampTNgEntity;
import com.nokosse.ultimaratio.entity.Vsr700Entity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

@Mod("ultimaratio")
public class UltimaRatio {
    public static final Gf300Block GF300 = Registry.register(BuiltInRegistries.BLOCK, "ultimaratio:gf300",
            new Gf300Block(BlockBehaviour.Properties.of().strength(3f).noOcclusion()));
    public static final BlockEntityType<Gf300BlockEntity> GF300_ENTITY = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            "ultimaratio:gf300", BlockEntityType.Builder.of((pos, state) -> new Gf300BlockEntity(UltimaRatio.GF300_ENTITY, pos, state), GF300).build(null));
    public static final GroundControlStationBlock GCS = Registry.register(BuiltInRegistries.BLOCK, "ultimaratio:gcs",
            new GroundControlStationBlock(BlockBehaviour.Properties.of().strength(3f)));
    public static final EntityType<Vsr700Entity> VSR_700 = Registry.register(BuiltInRegistries.ENTITY_TYPE, "ultimaratio:vsr_700",
            EntityType.Builder.<Vsr700Entity>of(Vsr700Entity::new, MobCategory.MISC).sized(2f, 1f).build("vsr_700"));
    public static final EntityType<SampTNgEntity> SAMP_T_NG = Registry.register(BuiltInRegistries.ENTITY_TYPE, "ultimaratio:samp_t_ng",
            EntityType.Builder.<SampTNgEntity>of(SampTNgEntity::new, MobCategory.MISC).sized(3f, 3f).build("samp_t_ng"));

    public UltimaRatio(IEventBus bus) {
        // the energy of the GF300 reaches the blocks beside it
        bus.addListener(RegisterCapabilitiesEvent.class, e -> e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, GF300_ENTITY, (be, side) -> be.energy));
    }
}
