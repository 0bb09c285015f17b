package com.peltalor.api;

public class AuthRequest {
}
