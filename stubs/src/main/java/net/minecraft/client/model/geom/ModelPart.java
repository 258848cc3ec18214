// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart (Minecraft is not served here): a part's
// rotation angles.
package net.minecraft.client.model.geom;

public class ModelPart {
    public float xRot;
    public float yRot;
    public float zRot;
}
