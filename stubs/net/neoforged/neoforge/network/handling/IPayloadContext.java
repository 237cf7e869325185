// Stand-in for NeoForge's IPayloadContext: where a payload arrived; nothing here reads it.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
