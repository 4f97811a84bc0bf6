/*
 * Binds capacity settings in a minimal Spring context and checks that a misspelt limit key is
 * logged and skipped without failing startup. The correctly spelt key still applies, and other
 * limits keep the chosen profile's preset. Limits are global state, so the test resets them
 * afterwards.
 */
package self.research.ontology.owlEditor.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import self.research.ontology.owlEditor.service.Limit;

@ExtendWith(OutputCaptureExtension.class)
class CapacityPropertiesTest {

    @Test
    void misspeltLimitIsLoggedAndThePresetKept(CapturedOutput output) {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
                .withUserConfiguration(CapacityProperties.class)
                .withPropertyValues("ontocode.capacity.profile=small",
                        "ontocode.capacity.limits.undo-lookbak=3",
                        "ontocode.capacity.limits.undo-lookback=7")
                .run(context -> {
                    assertThat(context).hasNotFailed();
                    assertThat(output).contains("Unknown setting ontocode.capacity.limits.undo-lookbak ignored");
                    // The requested lookback is 7, raised to the limit's floor when that floor is
                    // higher.
                    assertThat(Limit.UNDO_LOOKBACK.value()).isEqualTo(Math.max(7, Limit.UNDO_LOOKBACK.floor()));
                    assertThat(Limit.FEED_PAGE_SIZE.value()).isEqualTo(Limit.FEED_PAGE_SIZE.preset(Limit.Profile.SMALL));
                });
        // Reinstalls limits for this JVM's memory with no overrides, so later tests do not inherit
        // the small profile.
        Limit.install(Limit.resolve(Limit.profileFor(Runtime.getRuntime().maxMemory()), java.util.Map.of()));
    }
}
