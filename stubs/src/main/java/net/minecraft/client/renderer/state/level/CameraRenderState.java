// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState (Minecraft is not served
// here): the camera pose extracted for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = new Vec3(0, 0, 0);
    public BlockPos blockPos = new BlockPos(0, 0, 0);
    public float yRot;
    public float xRot;
    public final Quaternionf orientation = new Quaternionf();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    public final Matrix4f projectionMatrix = new Matrix4f();
}
