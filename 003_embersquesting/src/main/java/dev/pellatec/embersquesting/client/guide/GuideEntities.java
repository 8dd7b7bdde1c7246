package dev.pellatec.embersquesting.client.guide;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.ImmediateBuffers;
import dev.pellatec.embersquesting.mixin.client.RenderSetupAccessor;
import dev.pellatec.embersquesting.mixin.client.RenderTypeAccessor;
import dev.pellatec.embersquesting.mixin.client.TextureBindingAccessor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The build preview's block-entity layer: draws the entity of any previewed block that has a
 * renderer, translucent and tinted. Entities are built lazily once per blockstate against the
 * current level and cached; states whose entity or renderer threw are remembered and skipped.
 */
final class GuideEntities {

	/** Entity pipeline with translucent blending, alpha cutout and no depth writes. */
	private static final RenderPipeline PIPELINE = RenderPipeline
			.builder(RenderPipelines.ENTITY_SNIPPET)
			.withLocation(Identifier.fromNamespaceAndPath("embersquesting", "pipeline/ghost_entity"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
			.build();

	/** Empty cached per state too, so states without a rendered entity skip the lookup. */
	private static final Map<BlockState, Optional<BlockEntity>> entities = new HashMap<>();
	/**
	 * Ghost render types, one per texture, kept for the whole session; clear() leaves them alone.
	 */
	private static final Map<Identifier, RenderType> ghosts = new HashMap<>();
	/** Blockstates whose entity creation or renderer threw — reported once, then skipped until
	 *  {@link #clear}. */
	private static final Set<BlockState> broken = new HashSet<>();
	@Nullable
	private static Level level;

	private GuideEntities() {}

	/** The blockstate's ghost entity, or null when it renders no entity (or threw building
	 *  or rendering before). The cache is dropped when the level changes. */
	@Nullable
	static BlockEntity of(Minecraft mc, BlockState state) {
		watch(mc.level);
		if (broken.contains(state)) return null;
		// Absence is stored as an empty Optional, because computeIfAbsent stores nothing when the
		// function returns null, so such states would be looked up again every time.
		return entities.computeIfAbsent(state, s -> Optional.ofNullable(create(mc, s))).orElse(null);
	}

	/** Drops every cached entity when the level changes. */
	static void watch(@Nullable Level now) {
		// Compares references, so only a different level object drops the cache. Broken states are
		// kept until clear().
		if (level != now) {
			entities.clear();
			level = now;
		}
	}

	static void clear() {
		entities.clear();
		broken.clear();
		level = null;
	}

	@Nullable
	private static BlockEntity create(Minecraft mc, BlockState state) {
		try {
			// The entity is placed at the origin and never added to the level; it only needs the
			// level set for its renderer.
			var entity = state.getBlock() instanceof EntityBlock eb ? eb.newBlockEntity(BlockPos.ZERO, state) : null;
			if (entity == null) return null;
			entity.setLevel(mc.level);
			// only entities that have a renderer are kept
			return mc.getBlockEntityRenderDispatcher().getRenderer(entity) == null ? null : entity;
		} catch (RuntimeException e) {
			broken.add(state);
			Constants.LOGGER.warn("Build preview hides {} because its block entity failed to load", state, e);
			return null;
		}
	}

	/** Submits one ghost entity through a {@link SubmitNodeCollector} proxy that redraws models
	 *  with the ghost render type and the given alpha and shade; other submits are dropped. */
	static void render(Minecraft mc, BlockEntity entity, PoseStack pose, CameraRenderState lighting, float alpha, float tint, float partial) {
		// of() only hands out entities whose renderer was non-null when they were created.
		BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(entity);
		try {
			var state = renderer.createRenderState();
			renderer.extractRenderState(entity, state, partial, lighting.pos, null);
			// Packed light with both block and sky light at maximum, so the preview does not
			// depend on real world light.
			state.lightCoords = 15728880; // full bright
			@SuppressWarnings({"unchecked", "rawtypes"})
			var proxy = (SubmitNodeCollector) Proxy.newProxyInstance(
					SubmitNodeCollector.class.getClassLoader(), new Class<?>[] {SubmitNodeCollector.class},
					new Ghostly(ARGB.colorFromFloat(alpha, tint, tint, tint)));
			((BlockEntityRenderer) renderer).submit(state, pose, proxy, lighting);
		} catch (RuntimeException e) {
			// remember the state so the failing renderer is not run again
			broken.add(entity.getBlockState());
			Constants.LOGGER.warn("Build preview hides {} because its block entity renderer failed",
					entity.getBlockState(), e);
		}
	}

	/** The texture a render type binds to Sampler0, or null when it binds none. */
	@Nullable
	private static Identifier texture(RenderType type) {
		var binding = ((RenderSetupAccessor) ((RenderTypeAccessor) type).eq$state()).eq$textures().get("Sampler0");
		return binding == null ? null : ((TextureBindingAccessor) binding).eq$location();
	}

	/** The ghost render type for a texture, cached. */
	private static RenderType ghost(Identifier texture) {
		return ghosts.computeIfAbsent(texture, atlas -> RenderType.create("eq_ghost_entity",
				RenderSetup.builder(PIPELINE).withTexture("Sampler0", atlas)
						.useLightmap().useOverlay().sortOnUpload().createRenderSetup()));
	}

	private static void draw(RenderType type, Consumer<VertexConsumer> emit) {
		ImmediateBuffers.draw(type, emit);
	}

	/** The collector proxy: model submits are drawn with the ghost render type and their colour
	 *  multiplied by {@code fade}; {@code order} returns the proxy itself; every other abstract
	 *  call is dropped. */
	private record Ghostly(int fade) implements InvocationHandler {
		@Override
		@Nullable
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Object methods such as equals and hashCode run on the handler itself, not on the
			// proxy.
			if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
			if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
			// order(...) gives back the proxy, so submits chained after it are still routed
			// through here.
			if (method.getName().equals("order")) return proxy;
			// Anything other than model submits is dropped; any non-void return of those is null.
			if (!method.getName().equals("submitModel")) return null;
			// Arguments are read by position from submitModel: 0 model, 1 anim state, 2 pose, 3
			// render type, 4 light, 5 overlay, 6 colour, 7 sprite.
			var sprite = (TextureAtlasSprite) args[7];
			var texture = sprite != null ? sprite.atlasLocation() : texture((RenderType) args[3]);
			// A submit with no texture it can bind is skipped, not drawn.
			if (texture == null) return null;
			var model = (Model<Object>) args[0];
			var pose = (PoseStack) args[2];
			// The tint is multiplied per channel, so the submit's own colour and alpha are kept
			// and then faded.
			int color = ARGB.multiply((Integer) args[6], fade);
			draw(ghost(texture), buffer -> {
				model.setupAnim(args[1]);
				model.renderToBuffer(pose, sprite != null ? sprite.wrap(buffer) : buffer,
						(Integer) args[4], (Integer) args[5], color);
			});
			return null;
		}
	}
}
