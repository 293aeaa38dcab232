package org.ralverio.isimsu;

import java.io.File;

/**
 * The inputs of the APBS run: molecule, dissolved ions, permittivities, temperature, grid and
 * output file. Setting the ions, the molecule or the molecule permittivity completes the task that
 * stands for that input.
 */
public class APBSParameters {
    private ISIMTask ionTask;
    private ISIMTask parameterTask;
    private ISIMTask moleculeTask;

    private SaltCondition ions = null;
    private File pqrInputFile = null;
    private File macroionPotentialFile = null;
    /**
     * Defaults stay in force until set. Setting the permittivity completes the parameter task even
     * if the value is unchanged.
     */
    private double moleculePermittivity = 2.0;
    private int[] dimension = {97, 97, 97};
    private double[] gridLength = {100.0, 100.0, 100.0};

    /**
     * The tasks completed by setIons, setMoleculePermittivity and setPqrInputFile.
     */
    public void setDependentTasks(ISIMTask ionTask, ISIMTask parameterTask, ISIMTask moleculeTask) {
        this.ionTask = ionTask;
        this.parameterTask = parameterTask;
        this.moleculeTask = moleculeTask;
    }

    /**
     * A non-null condition marks the ion task complete with the condition's name.
     */
    public void setIons(SaltCondition ions) {
        this.ions = ions;
        // A null condition clears the ions but leaves the ion task's status as it was.
        if (ions != null && ionTask != null) {
            ionTask.setStatus(DependentTask.CURRENT_AND_COMPLETE, ions.getName());
        }
    }

    public SaltCondition getIons() {
        return ions;
    }

    public int getIonCount() {
        // Needs setIons first; with no condition this throws NullPointerException.
        return ions.getIonCount();
    }

    /**
     * Marks the molecule task complete with the file's name.
     */
    public void setPqrInputFile(File pqrInputFile) {
        this.pqrInputFile = pqrInputFile;
        if (moleculeTask != null) {
            // With a molecule task registered, a null file throws NullPointerException here.
            moleculeTask.setStatus(DependentTask.CURRENT_AND_COMPLETE, pqrInputFile.getName());
        }
    }

    public File getPqrInputFile() {
        return pqrInputFile;
    }

    /**
     * Marks the parameter task complete.
     */
    public void setMoleculePermittivity(double moleculePermittivity) {
        this.moleculePermittivity = moleculePermittivity;
        if (parameterTask != null) {
            parameterTask.setStatus(DependentTask.CURRENT_AND_COMPLETE, "");
        }
    }

    public double getMoleculePermittivity() {
        return moleculePermittivity;
    }

    public void setDimension(int nx, int ny, int nz) {
        // Only this setter and setMolGridLength replace the arrays. The getters return the stored
        // arrays themselves, so a caller's changes alter the stored values.
        dimension = new int[] {nx, ny, nz};
    }

    public int[] getDimension() {
        return dimension;
    }

    public void setMolGridLength(double x, double y, double z) {
        gridLength = new double[] {x, y, z};
    }

    public double[] getGridLength() {
        return gridLength;
    }

    public void setMacroionPotentialFile(File macroionPotentialFile) {
        // Unlike the other setters, this completes no task.
        this.macroionPotentialFile = macroionPotentialFile;
    }

    /**
     * Returns the file given to setMacroionPotentialFile.
     */
    public File getPotentialOutputFile() {
        return macroionPotentialFile;
    }

    /**
     * From the chosen condition's range.
     */
    public float getTemperature() {
        // Both this and getSolventPermittivity need setIons first.
        return ions.getTemperature();
    }

    /**
     * From the chosen condition's range.
     */
    public float getSolventPermittivity() {
        return ions.getSolventPermittivity();
    }
}
