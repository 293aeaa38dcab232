# isim_view.py -- the product's PyMOL view, run by RunPymolThread as
#   pymol -iFq /abs/path/isim_view.py
# in the working directory.  Loads the molecule (the first *.pqr, by name, in the working
# directory) and, when present, the APBS potential map macroionPotential.dx, and shows the
# molecule's surface coloured by that potential (red negative, white neutral, blue positive,
# in kT/e).
import os

from pymol import cmd

POTENTIAL_FILE = "macroionPotential.dx"
RANGE_KT_PER_E = 5.0


def isim_view():
    directory = os.getcwd()
    pqr_files = sorted(name for name in os.listdir(directory)
                       if name.lower().endswith(".pqr")
                       and os.path.isfile(os.path.join(directory, name)))
    if not pqr_files:
        print("isim_view: no .pqr file in " + directory)
        return
    molecule = cmd.get_legal_name(os.path.splitext(pqr_files[0])[0])
    cmd.load(os.path.join(directory, pqr_files[0]), molecule, format="pqr")
    print("isim_view: loaded " + pqr_files[0] + " as " + molecule)
    cmd.hide("everything", molecule)
    cmd.show("surface", molecule)

    potential_path = os.path.join(directory, POTENTIAL_FILE)
    if os.path.isfile(potential_path):
        cmd.load(potential_path, "potential", format="dx")
        cmd.ramp_new("potential_ramp", "potential",
                     [-RANGE_KT_PER_E, 0.0, RANGE_KT_PER_E], ["red", "white", "blue"])
        cmd.set("surface_color", "potential_ramp", molecule)
    else:
        print("isim_view: no " + POTENTIAL_FILE + ", surface not coloured by potential")
    cmd.orient(molecule)


isim_view()
