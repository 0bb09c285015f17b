package com.peltalor.api;

public enum OrderState {
	
}
