/*
 * Holds a fixed table of text entries, each tying an identifier in the fcp namespace to a whole
 * number, for other code in this package to read.
 */
package fr.beltavan.territoires.event;

import java.util.List;

/**
 * Package-private and final, so only classes in the same package can reach the table and no
 * subclass can add to it.
 */
final class PrixFcp {
    /**
     * The private constructor keeps the class from being instantiated, since it only carries the
     * static list.
     */
    private PrixFcp() {}
    /**
     * List.of builds an unmodifiable list, so callers cannot add, remove or replace entries at run
     * time, and it would throw at class load if any element were null. Each entry has the form
     * id=number, with a single '=' between the two parts. For example, "fcp:uaz=5000" splits into
     * the key "fcp:uaz" and the value 5000. Every value is plain digits with no separators or
     * decimals, from 2000 (fcp:stugna_controller) up to 150000 (fcp:mh53), so each one parses
     * directly as an int without overflow. Entries keep the order written here, and a reader that
     * loads them into a map decides what happens if the same key appears twice. Adding an entry
     * only needs a new string in this same form; a typo in the '=' or the number is not caught
     * here and only shows up wherever the text is parsed.
     */
    static final List<String> PRIX = List.of(
        "fcp:toyota_hilux=6500", "fcp:toyota_hmv=9000", "fcp:uaz=5000", "fcp:uaz_452=6000", "fcp:uaz_3303=7000", "fcp:uaz_dshka=14000", "fcp:gaz66=8000", "fcp:zis5=5500",
        "fcp:ural=9500", "fcp:ural_fuel=11000", "fcp:ural_kung=11000", "fcp:kamaz=10000", "fcp:kamaz_kung=12000", "fcp:kamaz_long=11000",
        "fcp:fmtv=10000", "fcp:fmtv_4x4=9500", "fcp:m939=9500", "fcp:man_hx58=11000", "fcp:man_hx58_mg3=16000", "fcp:man_hx60=10000",
        "fcp:landrover_110=7000", "fcp:gaz_tigr=14000", "fcp:dpv_m240=12000", "fcp:dpv_minigun=16000",
        "fcp:hmmwv_soft_top=9000", "fcp:hmmwv_soft_top_no_doors=8500", "fcp:hmmwv_cargo=9000", "fcp:hmmwv_shelter=10000", "fcp:hmmwv_ambulance=10000",
        "fcp:hmmwv_unarmored_unarmed=9000", "fcp:hmmwv_unarmored_m2=15000", "fcp:hmmwv_unarmored_m2_shield=16000", "fcp:hmmwv_unarmored_m2_turret=16000",
        "fcp:toyota_hilux_bmp=22000", "fcp:toyota_hilux_spg9=18000", "fcp:toyota_hilux_kornet=24000", "fcp:toyota_hilux_rocket_pod=22000", "fcp:toyota_hilux_zu23=22000", "fcp:uaz_spg9=17000",
        "fcp:hmmwv_unarmored_tow=22000", "fcp:hmmwv_unarmored_tow_turret=23000", "fcp:hmmwv_armored_unarmed=20000", "fcp:hmmwv_armored_m2=26000", "fcp:hmmwv_armored_mk19=28000",
        "fcp:gaz_tigr_mg=22000", "fcp:gaz_tigr_gl=24000", "fcp:gaz_tigr_dual=26000", "fcp:gaz_tigr_rws=28000",
        "fcp:dingo=30000", "fcp:dingo_mg3=34000", "fcp:dingo_m2=34000", "fcp:dingo_gmg=36000",
        "fcp:matv=30000", "fcp:matv_crow=36000", "fcp:matv_mk19=36000", "fcp:matv_tow=40000", "fcp:matv_9in1=38000",
        "fcp:caiman=30000", "fcp:caiman_unarmed=26000", "fcp:caiman_uparmored=34000", "fcp:caiman_uparmored_unarmed=30000", "fcp:caiman_police=28000",
        "fcp:rg_33=30000", "fcp:komatsu_lav=30000", "fcp:komatsu_lav_shield=32000", "fcp:komatsu_lav_unarmed=26000",
        "fcp:kozak5=30000", "fcp:kozak2m1=32000", "fcp:kozak_ambulance=26000", "fcp:novator=34000", "fcp:novator_unarmed=28000", "fcp:novator_stugna=40000",
        "fcp:typhoon_vdv=40000", "fcp:typhoon_vdv_unarmed=34000", "fcp:skif=36000",
        "fcp:m113=36000", "fcp:m113a2=40000", "fcp:type73=36000", "fcp:type73_m2=40000",
        "fcp:brdm2=30000", "fcp:brdm2_kornet=40000", "fcp:aavp=48000", "fcp:btr80=42000", "fcp:btr80_cope=44000", "fcp:btr82=48000", "fcp:btr82_cope=50000", "fcp:btr82at=50000",
        "fcp:btr3e=48000", "fcp:btr4e=52000", "fcp:btr4e1=54000", "fcp:btr4mv1=56000", "fcp:lav25=48000", "fcp:lav25_mg=42000", "fcp:stryker_m2=48000", "fcp:stryker_mk19=50000", "fcp:stryker_tow=54000",
        "fcp:bmp1=50000", "fcp:bmp1p=52000", "fcp:bmp1u=56000", "fcp:bmp1am=54000", "fcp:bmp2=60000", "fcp:bmp2_noatgm=56000", "fcp:bmp2d=62000", "fcp:bmp2m=66000", "fcp:bmp2md=64000",
        "fcp:marder1a3=60000", "fcp:m2a2=66000", "fcp:m2a2_busk=70000", "fcp:m2a3=72000", "fcp:m2a3_busk=76000", "fcp:m6a2=74000",
        "fcp:bmp3=72000", "fcp:bmp3_cage=74000", "fcp:bmp3m=80000", "fcp:brm3k=70000", "fcp:khrizantema=84000", "fcp:puma=80000", "fcp:puma_atgm=86000", "fcp:stryker_mgs=72000", "fcp:stryker_dragoon=74000",
        "fcp:t72a=84000", "fcp:t72av=88000", "fcp:t72b=92000", "fcp:t72b_1985=94000", "fcp:t72b_1989=96000", "fcp:leopard2a4=96000", "fcp:leopard2a4_ukr=98000",
        "fcp:m1a1=98000", "fcp:m1a1_aim=102000", "fcp:m1a1_ukr=100000", "fcp:t72b2=102000", "fcp:t72b3=104000", "fcp:t72b3_2016=106000", "fcp:t72b3m=110000", "fcp:t72m2_moderna=106000",
        "fcp:t90a=108000", "fcp:t90m=116000", "fcp:t90m_2022=118000", "fcp:t90m_2024=120000", "fcp:t90ms=118000", "fcp:leopard2a6=118000", "fcp:leopard2a7v=126000",
        "fcp:m1a2=120000", "fcp:m1a2_tusk1=124000", "fcp:m1a2_tusk2=126000", "fcp:type10=118000", "fcp:t14_armata=140000",
        "fcp:empl_m2=6000", "fcp:empl_mg3=6000", "fcp:empl_dshk=6000", "fcp:empl_mk19=8000", "fcp:empl_ags17=8000", "fcp:empl_tow=10000", "fcp:empl_kornet=14000",
        "fcp:stugna_launcher=14000", "fcp:stugna_controller=2000", "fcp:empl_zis3=12000", "fcp:toyota_hilux_mortar=16000", "fcp:ural_grad=36000", "fcp:stryker_mortar=52000",
        "fcp:hmmwv_avenger=48000", "fcp:hmmwv_asrad=50000", "fcp:pantsir=108000", "fcp:m109=90000", "fcp:msta=100000", "fcp:2s31=84000", "fcp:himars=120000",
        "fcp:littlebird=36000", "fcp:littlebird_armed=48000", "fcp:littlebird_heavy=54000", "fcp:oh1=48000",
        "fcp:huey=56000", "fcp:huey_m60_door_guns=62000", "fcp:huey_m134_door_guns=66000", "fcp:huey_m60_gunship=72000", "fcp:huey_m134_gunship=78000",
        "fcp:venom=64000", "fcp:venom_door_guns=70000", "fcp:venom_gunship=84000", "fcp:uh60=72000", "fcp:uh60_minigun=78000", "fcp:mh60l=96000",
        "fcp:mi8=64000", "fcp:mi8_mtv=68000", "fcp:mi8_door_guns=70000", "fcp:mi8_amtsh=84000", "fcp:mi17=68000", "fcp:mi17_door_guns=74000",
        "fcp:ka52=120000", "fcp:viper=114000", "fcp:ch47=132000", "fcp:ch53a=120000", "fcp:ch53e=144000", "fcp:mh53=150000",
        "fcp:john_deere=4000", "fcp:combine=8000", "fcp:seeder=3000", "fcp:cultivator=2500",
        "fcp:generic_suv=7000", "fcp:bmw_e34=6000", "fcp:land_cruiser_80=8000", "fcp:suburban=8000", "fcp:vw_t4=6000"
    );
}
