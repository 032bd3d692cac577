/*
 * Codec that can also build another Codec from an input, an int and a config.
 */
package unnamed;

public interface CodecFactory extends Codec {
    Codec createWith(CodecInput input, int value, CodecConfig config);
}
