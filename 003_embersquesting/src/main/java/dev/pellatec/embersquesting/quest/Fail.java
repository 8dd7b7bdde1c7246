/*
 * Describes how a quest fails: the triggers that cause it, the rewards applied as consequences,
 * and the retry rule. A missing key gives an empty list or Retry.IMMEDIATE. The codec is built as
 * a map codec so validate can run on it, and any consequence for which Rewards.choosing is true
 * makes validation return an error.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.List;

public record Fail(List<FailTrigger> on, List<Reward> consequences, Retry retry) {

    public static final Codec<Fail> CODEC = RecordCodecBuilder.<Fail>mapCodec(instance -> instance.group(
            FailTriggers.CODEC.listOf().optionalFieldOf("on", List.of()).forGetter(Fail::on),
            Rewards.CODEC.listOf().optionalFieldOf("consequences", List.of()).forGetter(Fail::consequences),
            Retry.CODEC.optionalFieldOf("retry", Retry.IMMEDIATE).forGetter(Fail::retry))
            .apply(instance, Fail::new))
            .validate(fail -> fail.consequences.stream().anyMatch(Rewards::choosing)
                    ? DataResult.error(() -> "Fail consequences cannot be choice rewards")
                    : DataResult.success(fail))
            .codec();
}
