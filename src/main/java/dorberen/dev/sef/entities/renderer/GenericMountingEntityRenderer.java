/*
 * Renderer for GenericMountingEntity whose texture lookup returns null and whose m_5523_ returns
 * false for every entity, frustum and position, ignoring all of its arguments.
 */
package dorberen.dev.sef.entities.renderer;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import dorberen.dev.sef.entities.GenericMountingEntity;

public class GenericMountingEntityRenderer extends EntityRenderer<GenericMountingEntity> {
    public GenericMountingEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(GenericMountingEntity entity) {
        return null;
    }

    @Override
    public boolean m_5523_(GenericMountingEntity entity, Frustum frustum, double x, double y, double z) {
        return false;
    }
}
