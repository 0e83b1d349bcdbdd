// Stand-in host's logger for Mixin (not served here): Mixin's warnings and errors go to SLF4J, the rest to debug.
package standin.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class MixinLogger extends LoggerAdapterAbstract {
    private final Logger log;

    MixinLogger(String name) {
        super(name);
        this.log = LoggerFactory.getLogger(name);
    }

    @Override
    public String getType() {
        return "SLF4J";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching " + t, t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        log.atLevel(map(level)).log(message, params);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        log.atLevel(map(level)).setCause(t).log(message);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing " + t, t);
        return t;
    }

    private static org.slf4j.event.Level map(Level level) {
        // INFO goes to debug here, while Fabric Loader logs Mixin's INFO at info, where its
        // version banner shows.
        return switch (level) {
            case FATAL, ERROR -> org.slf4j.event.Level.ERROR;
            case WARN -> org.slf4j.event.Level.WARN;
            // Mixin's notes (its banner, its settings) stay off the console unless asked for.
            case INFO, DEBUG -> org.slf4j.event.Level.DEBUG;
            case TRACE -> org.slf4j.event.Level.TRACE;
        };
    }
}
