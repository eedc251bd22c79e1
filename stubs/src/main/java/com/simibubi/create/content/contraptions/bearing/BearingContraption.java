// Stand-in for Create (not served): the structure a bearing turns; the bearing itself stays.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.BlockPos;

public class BearingContraption extends Contraption {

    public BearingContraption(BlockPos bearing) { anchor = bearing; }
}
