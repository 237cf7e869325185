// Stand-in for Minecraft's ClientLevel: the client's view of the server level's blocks and time, as in
// single player. Particles are kept so a run can print them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    public final List<Particles> particles = new ArrayList<>();

    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        this.server = server;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return server.getBlockState(pos);
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particles(options, new Vec3(x, y, z), 1));
    }
}
