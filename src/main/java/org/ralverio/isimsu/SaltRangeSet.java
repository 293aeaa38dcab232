/*
 * Reads salt condition ranges from an ion conditions XML file with JDOM and appends them to this
 * list in file order. For each range, addRanges first reads its own attributes and ion species,
 * then builds each condition's ion concentrations by looking up species by id among that range's
 * ions. A range is appended only once all its parts are read. An unknown surface model, an ion id
 * outside its range or a non-numeric attribute ends the read with a JDOMException, and ranges
 * appended before it stay in the set.
 */
package org.ralverio.isimsu;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * The ranges of precomputed salt conditions the program supports, in the order they were read.
 */
public class SaltRangeSet extends Vector<SaltConditionRange> {
    static final long serialVersionUID = 1L;

    /**
     * Reads the ranges of an ion conditions XML file and adds them. Each range element carries
     * temperature (K), solventPermittivity and surfaceModel ("hardSphere" or "lennardJones"), its
     * ion elements (id, charge, radius in Angstrom, surfaceWellDepth) and its condition elements,
     * each with one ionConcentration element (id, concentration in mM, excessChemicalPotential in
     * kcal/mol) per ion of the range.
     */
    public void addRanges(URL ionConditionsURL) throws JDOMException, IOException {
        Document document = new SAXBuilder().build(ionConditionsURL);
        for (Object rangeObject : document.getRootElement().getChildren("range")) {
            Element rangeElement = (Element) rangeObject;
            SaltConditionRange range = new SaltConditionRange();
            range.setTemperature(floatAttribute(rangeElement, "temperature"));
            range.setSolventPermittivity(floatAttribute(rangeElement, "solventPermittivity"));
            String model = rangeElement.getAttributeValue("surfaceModel");
            // The literal comes first, so a missing surfaceModel attribute (null) falls through to
            // the exception, with the message "Unknown surface model null".
            if ("lennardJones".equals(model)) {
                range.setIonSurfaceModel(IonSpecies.LENNARD_JONES_MODEL);
            } else if ("hardSphere".equals(model)) {
                range.setIonSurfaceModel(IonSpecies.HARD_SPHERE_MODEL);
            } else {
                throw new JDOMException("Unknown surface model " + model);
            }

            // The map is rebuilt for each range, so a condition can only name ions declared in its
            // own range. If two ions of one range share an id, both are added to the range, but
            // the map keeps only the later one.
            Map<String, IonSpecies> speciesById = new HashMap<String, IonSpecies>();
            for (Object ionObject : rangeElement.getChildren("ion")) {
                Element ionElement = (Element) ionObject;
                IonSpecies species = new IonSpecies();
                species.setIonId(ionElement.getAttributeValue("id"));
                species.setCharge(floatAttribute(ionElement, "charge"));
                species.setRadius(floatAttribute(ionElement, "radius"));
                species.setSurfaceWellDepth(floatAttribute(ionElement, "surfaceWellDepth"));
                speciesById.put(species.getIonId(), species);
                range.addIonSpecies(species);
            }

            // Runs after every ion of the range has been read, so the lookups below see the
            // complete set of species.
            for (Object conditionObject : rangeElement.getChildren("condition")) {
                SaltCondition condition = new SaltCondition(range);
                List<?> concentrationElements = ((Element) conditionObject).getChildren("ionConcentration");
                for (Object concentrationObject : concentrationElements) {
                    Element concentrationElement = (Element) concentrationObject;
                    String id = concentrationElement.getAttributeValue("id");
                    // Null when the id is absent or was declared only in a different range.
                    IonSpecies species = speciesById.get(id);
                    if (species == null) {
                        throw new JDOMException("Ion " + id + " is not an ion of its range");
                    }
                    IonConcentration ionConcentration = new IonConcentration(species, condition);
                    ionConcentration.setConcentration(floatAttribute(concentrationElement, "concentration"));
                    ionConcentration.setExcessChemicalPotential(
                            floatAttribute(concentrationElement, "excessChemicalPotential"));
                    condition.addIonConcentration(ionConcentration);
                }
                range.addSaltCondition(condition);
            }
            // Appending at the end means a failure part-way through a range leaves no half-built
            // range in the set.
            add(range);
        }
    }

    /**
     * Parses a required float attribute. An absent attribute gives null, and
     * Float.parseFloat(null) throws NullPointerException, while text such as "abc" throws
     * NumberFormatException.
     */
    private static float floatAttribute(Element element, String name) throws JDOMException {
        String value = element.getAttributeValue(name);
        try {
            return Float.parseFloat(value);
        } catch (RuntimeException exc) {
            throw new JDOMException("Attribute " + name + " of " + element.getName()
                    + " is not a number: " + value);
        }
    }
}
