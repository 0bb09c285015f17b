package com.peltalor.api;

public enum DeactivationType {
	
}
