/*
 * Attaches the evidence runtime to the server and drives the server-side capture modules through
 * start, tick and stop. logbook$start builds the runtime and installs optional integrations.
 * logbook$tick runs the per-tick work and delivers queued evidence. logbook$stop shuts the modules
 * down, then closes the runtime. Because the server implements IServerProxy, other code can cast
 * it to that interface and reach the runtime through getEvidence, which returns null until
 * logbook$start has run.
 */
package co.renlarel.logbook.mixin;

import co.renlarel.logbook.core.EvidenceRuntime;
import co.renlarel.logbook.server.EnvironmentalCapture;
import co.renlarel.logbook.server.InvestigationCommands;
import co.renlarel.logbook.server.OPACEvidence;
import co.renlarel.logbook.server.OptionalIntegrations;
import co.renlarel.logbook.server.RewindCommands;
import co.renlarel.logbook.server.SableEvidence;
import co.renlarel.logbook.server.ShipRewindCommands;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import telvarel.logbook.IServerProxy;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public class ServerLifecycle implements IServerProxy {
	@Unique private EvidenceRuntime logbook$runtime;
	/**
	 * Set on the first tick so the OPACEvidence and block-type installs run once, after the
	 * installs done in logbook$start.
	 */
	@Unique private boolean logbook$late;

	@Override public EvidenceRuntime getEvidence() { return logbook$runtime; }

	@Inject(method = "method_29741()V", at = @At("HEAD"))
	private void logbook$start(CallbackInfo ci) {
		MinecraftServer server = (MinecraftServer) (Object) this;
		// The runtime takes three paths, the middle one resolved by the server, plus a warning
		// sink and an info sink that both write to the Logbook logger.
		logbook$runtime = new EvidenceRuntime(
			Path.of("logbook-v2"), server.method_27050(class_5218.field_24188), Path.of("logbook"),
			message -> LoggerFactory.getLogger("Logbook").warn(message),
			message -> LoggerFactory.getLogger("Logbook").info(message));
		OptionalIntegrations.install(server);
	}

	@Inject(method = "method_3748(Ljava/util/function/BooleanSupplier;)V", at = @At("TAIL"))
	private void logbook$tick(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
		if (!logbook$late) {
			logbook$late = true;
			OPACEvidence.install((MinecraftServer) (Object) this);
			OptionalIntegrations.installedBlockTypes();
		}
		EnvironmentalCapture.tick((MinecraftServer) (Object) this);
		SableEvidence.tick((MinecraftServer) (Object) this);
		InvestigationCommands.tick((MinecraftServer) (Object) this);
		RewindCommands.tick((MinecraftServer) (Object) this);
		if (logbook$runtime != null) logbook$runtime.deliver();
	}

	@Inject(method = "method_3782()V", at = @At("HEAD"))
	private void logbook$stop(CallbackInfo ci) {
		InvestigationCommands.stop((MinecraftServer) (Object) this);
		RewindCommands.stop((MinecraftServer) (Object) this);
		ShipRewindCommands.stop((MinecraftServer) (Object) this);
		OptionalIntegrations.stop((MinecraftServer) (Object) this);
		OPACEvidence.stop();
		// One more capture pass runs before EnvironmentalCapture.stop, while capture is still
		// active, and the runtime closes only after every module above has been stopped.
		EnvironmentalCapture.tick((MinecraftServer) (Object) this);
		EnvironmentalCapture.stop();
		if (logbook$runtime != null) logbook$runtime.close();
	}
}
