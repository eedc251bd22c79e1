// Stand-in for Mojang Brigadier (not served): CommandExceptionType, the kind of a command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
