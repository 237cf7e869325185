package com.valdenix.client;

import com.valdenix.config.ValdeNixConfig;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Sends drifting campfire smoke up off the floors of the caves covered by an active collapse.
 *
 * <p>Smoke only appears when all of the following hold:
 * <ul>
 *   <li>an active collapse covers the player's position;</li>
 *   <li>the smoke source lies inside that collapse;</li>
 *   <li>the spot is not open to the sky.</li>
 * </ul>
 *
 * <p>Which floors smoke is chosen by a stable position hash against
 * {@code caveSmokeFloorPercent}, not a random roll, so a smoking patch always stays a patch.
 */
public final class CaveSmokeHandler {

	// How far from the player smoke samples are scattered.
	private static final double SPREAD_HORIZONTAL = 16.0;
	// The vertical range searched for a floor under each sample, relative to the player's feet.
	private static final int SEARCH_ABOVE = 2;
	private static final int SEARCH_BELOW = 8;

	private CaveSmokeHandler() {
	}

	/** Spawns a few rising campfire smoke particles near the player, on smoking floor spots. */
	public static void tick() {
		if (CaveInRegions.isEmpty()) {
			return;
		}

		ValdeNixConfig config = ValdeNixConfig.get();
		int attempts = config.caveSmokeAttempts;
		int percent = config.caveSmokeFloorPercent;
		// A percent of 0 or less would reject every floor, so there is nothing to spawn.
		if (attempts <= 0 || percent <= 0) {
			return;
		}

		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client.level;
		LocalPlayer player = client.player;
		if (level == null || player == null) {
			return;
		}

		// Only while the player is standing in the collapse volume.
		CaveInRegions.Region region = CaveInRegions.find(player.getX(), player.getEyeY(), player.getZ());
		// Unlike the fog, smoke ignores regions that are only fading out.
		if (region != null) {
			spawn(level, player, region, attempts, percent);
		}
	}

	private static void spawn(ClientLevel level, LocalPlayer player, CaveInRegions.Region region,
			int attempts, int percent) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		// top is floor(feet) + 2 and bottom is top - 10, so 11 block layers are searched per
		// sample.
		int top = (int) Math.floor(player.getY()) + SEARCH_ABOVE;
		int bottom = top - SEARCH_ABOVE - SEARCH_BELOW;

		for (int i = 0; i < attempts; i++) {
			double x = player.getX() + (RANDOM.nextDouble() * 2.0 - 1.0) * SPREAD_HORIZONTAL;
			double z = player.getZ() + (RANDOM.nextDouble() * 2.0 - 1.0) * SPREAD_HORIZONTAL;
			int blockX = (int) Math.floor(x);
			int blockZ = (int) Math.floor(z);

			// Search down for the topmost non-air block below air (the floor); the smoke rises from
			// the air block directly above it. Solid blocks above the first air, such as a low roof,
			// are passed over.
			boolean seenAir = false;
			for (int y = top; y >= bottom; y--) {
				cursor.set(blockX, y, blockZ);
				if (level.getBlockState(cursor).isAir()) {
					seenAir = true;
					continue;
				}
				if (!seenAir) {
					continue;
				}
				// The cursor is moved to the space above the floor. The sky check below is made
				// there.
				cursor.set(blockX, y + 1, blockZ);
				// isSmoker uses block coordinates, so every sample on the same floor block agrees.
				// region.holds uses the exact sample point.
				if (level.getBlockState(cursor).isAir()
						&& isSmoker(blockX, y, blockZ, percent)
						// The smoke source must sit inside the collapse, so smoke never appears
						// outside the region.
						&& region.holds(x, y + 1.0, z)
						// Keep the smoke underground: skip columns open to the sky.
						&& !level.canSeeSky(cursor)) {
					// The particle starts just above the floor surface with a slight upward drift.
					level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
							x, y + 1.05, z, 0.0, 0.02, 0.0);
				}
				// The topmost floor decides this sample; if it does not qualify, the attempt is spent.
				break;
			}
		}
	}

	/**
	 * A deterministic "is this floor a smoke spot" decision: a position hash mixed by a finalizer,
	 * compared against the configured percent. The same position always gives the same answer.
	 */
	private static boolean isSmoker(int x, int y, int z, int percent) {
		// The hash is built in long, so the coordinate products cannot overflow int.
		long h = x * 3129871L ^ z * 116129781L ^ y;
		h = h * h * 42317861L + h * 11L;
		h ^= h >>> 33;
		h *= 0xFF51AFD7ED558CCDL;
		h ^= h >>> 33;
		h *= 0xC4CEB9FE1A85EC53L;
		h ^= h >>> 33;
		// floorMod keeps the result in 0..99 even for a negative hash. So percent 25 marks about a
		// quarter of floors, and 100 or more marks all of them.
		return Math.floorMod(h, 100L) < percent;
	}

	private static final Random RANDOM = new Random();
}
