package com.peltalor.api;

public interface DailyPrompt extends Tradable {
}
