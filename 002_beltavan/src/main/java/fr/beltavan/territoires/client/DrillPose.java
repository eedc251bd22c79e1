package fr.beltavan.territoires.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.neoforge.client.IArmPoseTransformer;

/**
 * Pose à deux mains du foret : les deux bras pointent vers l'avant, suivant
 * en partie le regard.
 */
public final class DrillPose {
    private DrillPose() {}

    /** Paramètres de l'extension d'enum ArmPose : pose à deux mains + transformation. */
    public static final EnumProxy<HumanoidModel.ArmPose> PARAMETERS =
            new EnumProxy<HumanoidModel.ArmPose>(
                    HumanoidModel.ArmPose.class, true,
                    (IArmPoseTransformer) DrillPose::apply);

    static void apply(HumanoidModel<?> m, LivingEntity e, HumanoidArm arm) {
        // xRot négatif = vers l'avant.
        float look = m.head.xRot * 0.45f; // suit le regard, amorti
        boolean right = (arm == HumanoidArm.RIGHT);
        ModelPart grip = right ? m.rightArm : m.leftArm;
        ModelPart support = right ? m.leftArm : m.rightArm;
        // Mirrors the yaw for a left-hand grip.
        float s = right ? 1f : -1f;
        // −0.78 rad is about 45° forward; the support arm's −1.05 is about 60°.
        grip.xRot = -0.78f + look;
        grip.yRot = -0.12f * s;
        grip.zRot = 0f;
        // Le bras de soutien, plus levé, se tourne vers le milieu pour rejoindre l'arme.
        support.xRot = -1.05f + look;
        support.yRot = 0.62f * s;
        support.zRot = 0f;
    }

    /**
     * The enum constant created from PARAMETERS.
     */
    public static HumanoidModel.ArmPose pose() { return PARAMETERS.getValue(); }
}
