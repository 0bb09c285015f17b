package com.peltalor.api;

public interface IcebergAttributes {
}
