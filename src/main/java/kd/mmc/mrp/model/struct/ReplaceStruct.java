/*
 * Groups a replacement strategy and method with the list of ReplaceMaterialStruct entries and the
 * main entry. clone copies the list and clones each entry and the main entry, so the copy's maps
 * can be edited without touching the source.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReplaceStruct implements Serializable,Cloneable  {
    private static final long serialVersionUID = 1L;

    /**
     * 替代策略
     */
    private String replaceStra;
    /**
     * 替代方式
     */
    private String replaceMethod;

    /**
     * 替代件信息
     */
    private List<ReplaceMaterialStruct> replaceMs;

    /**
     * 主替代件信息
     */
    private ReplaceMaterialStruct mainReplaceM;

    /**
     * Leaves all four fields null; callers must set replaceMs before iterating it.
     */
    public ReplaceStruct(){
    }

    public ReplaceMaterialStruct getMainReplaceM() {
        return mainReplaceM;
    }

    public void setMainReplaceM(ReplaceMaterialStruct mainReplaceM) {
        this.mainReplaceM = mainReplaceM;
    }

    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }

    public void setReplaceMs(List<ReplaceMaterialStruct> replaceMs) {
        this.replaceMs = replaceMs;
    }

    public String getReplaceStra() {
        return replaceStra;
    }

    public void setReplaceStra(String replaceStra) {
        this.replaceStra = replaceStra;
    }

    public String getReplaceMethod() {
        return replaceMethod;
    }

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    /**
     * Stores the list and main entry by reference, with no copies made.
     */
    public ReplaceStruct(String replaceStra, String replaceMethod, List<ReplaceMaterialStruct> replaceMs, ReplaceMaterialStruct mainReplaceM){
        this.replaceStra=replaceStra;
        this.replaceMethod=replaceMethod;
        this.replaceMs=replaceMs;
        this.mainReplaceM=mainReplaceM;
    }

    /**
     * Object identity is not kept: if mainReplaceM is also an element of replaceMs, the clone
     * holds two separate copies of it, so an edit through one does not show through the other.
     */
    @Override
    public ReplaceStruct clone() {
        List<ReplaceMaterialStruct> cloneReps = null;
        // A null list stays null in the clone rather than becoming an empty list.
        if (this.replaceMs!=null) {
            cloneReps = new ArrayList<>(this.replaceMs.size());
            for (ReplaceMaterialStruct replaceMaterialStruct : this.replaceMs) {
                // Each element goes through ReplaceMaterialStruct.clone, so it gets its own map
                // but still shares its RequireRowData objects with the source.
                cloneReps.add(replaceMaterialStruct.clone());
            }
        }
        return new ReplaceStruct(this.replaceStra,
        this.replaceMethod,
        cloneReps,
        this.mainReplaceM == null?null:this.mainReplaceM.clone()
        );
    }
}
