package dev.pellatec.embersquesting.client.shader;

/**
 * Mixed into {@code ShaderTexture} so shader arguments can be handed to it.
 */
public interface EQShaderTexture {

    /** Applies the given uniforms and defines to this shader texture. */
    void eq$configure(ShaderArgs args);
}
