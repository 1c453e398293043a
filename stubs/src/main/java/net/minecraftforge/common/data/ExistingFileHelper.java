// Stand-in for Forge's net.minecraftforge.common.data.ExistingFileHelper: the mod only passes it on; the stand-in holds no resources to check against.
package net.minecraftforge.common.data;

public class ExistingFileHelper {
}
